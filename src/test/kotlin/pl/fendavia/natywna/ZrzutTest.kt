package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Zrzuty ekranu komputera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ZrzutTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.metoda == "POST" && it.sciezka == sciezka }.map { it.cialo }

    // Szybki zrzut z przycisku: domyślnie do skrzynki (z podglądem i schowkiem) i na telefon.
    @Test fun szybkiZrzutWedlugOpcji() {
        val e = pilot(agent)
        przycisk(e, "@zrzut")
        assertTrue(e.az { wyslane("/api/screen/shot-save").isNotEmpty() })
        val c = org.json.JSONObject(wyslane("/api/screen/shot-save").first())
        assertEquals("skrzynka", c.getString("folder"))
        assertTrue(c.getBoolean("pokaz") && c.getBoolean("schowek"))
        assertTrue(e.az { agent.wpisy.any { it.sciezka.startsWith("/api/box/file?name=zrzut-001.jpg") } })
        assertTrue(Sterowanie.dymek, e.az { Sterowanie.dymek.startsWith("Screenshot saved") })
    }

    // Po zrzucie z podglądem folder stoi otwarty na komputerze; „Zamknij folder” go zamyka.
    @Test fun zamknijFolderZrzutow() {
        val e = pilot(agent)
        przycisk(e, "@zrzut")
        assertTrue(e.az { e.widac("Close folder") })
        e.stuknij("Close folder")
        assertTrue(e.az { wyslane("/api/screen/zamknij-folder").isNotEmpty() })
        assertEquals(0L, ZrzutStan.folderDo)
    }

    // Wachlarz zrzutu (opcja „Shot” koła robi to samo: ZrzutStan.stuk) → Screen → podgląd
    // całego ekranu z komputera → Text czyta z niego tekst do schowka.
    @Test fun wachlarzZrzutu() {
        val e = pilot(agent)
        e.akt.runOnUiThread { ZrzutStan.stuk() }
        assertTrue(e.az { e.widac("Screen") && e.widac("History") })
        val (x, y) = e.srodek("Screen", dokladnie = true)
        e.palcem(x, y)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/screen/shot" } })
        assertTrue(e.az { e.widac("Whole screen") && ZrzutStan.obraz != null })
        e.stuknij("Text")
        assertTrue(e.az { wyslane("/api/screen/tekst").isNotEmpty() })
        assertTrue(Sterowanie.dymek, e.az { Sterowanie.dymek.startsWith("Text copied") })
    }

    /** Systemowe „wstecz” zamyka otwarty wachlarz zrzutu. */
    @Test fun wsteczZamykaWachlarz() {
        val e = pilot(agent)
        e.akt.runOnUiThread { ZrzutStan.stuk() }
        assertTrue(e.az { ZrzutStan.tryb == "luk" && e.widac("History") })
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { ZrzutStan.tryb.isEmpty() && !e.widac("History") })
    }
}
