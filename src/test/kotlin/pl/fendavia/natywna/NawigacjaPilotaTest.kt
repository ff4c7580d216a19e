package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Zadania 60–65: poruszanie się po pilocie paskiem zakładek. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class NawigacjaPilotaTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot kogoś, kto w konfiguracji wybrał pasek zakładek ([zakladki]) albo gest. */
    private fun pilot(zakladki: Boolean): Ekran {
        RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("wyspaDolna", zakladki).putString("uklad", "zwykly").putString("napisy", "tak")
            .putBoolean("v011uklad", true).putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@ekran","media"]],"pisz":[],"wRzedzie":4}""").commit()
        val e = zalogowanaGlowna(agent)
        // Ekran z poprzedniej próby (obiekty żyją w JVM): wstecz na pilota, jak użytkownik.
        if (Sterowanie.ekran != "pilot") { Sterowanie.ekran = "pilot"; e.czekaj(500) }
        return e
    }

    @Test fun zakladkiPrzelaczajaEkrany() { // 60
        val e = pilot(true)
        assertEquals(listOf("media", "claude", "pilot", "tv", "wiecej"), zakladki())
        e.stuknij("Media")
        assertTrue(e.az { Sterowanie.ekran == "media" })
        e.stuknij("Claude")
        assertTrue(e.az { Sterowanie.ekran == "claude" })
    }

    /** Środek zakładki [napis] na wyspie (najniżej leżący węzeł z tym napisem). */
    private fun Ekran.zakladka(napis: String) = ramki(napis).maxBy { it.top }.center.let { it.x to it.y }

    @Test fun trzymanieZakladkiPokazujeSkroty() { // 61
        val e = pilot(true)
        e.gest(listOf(e.zakladka("Media")), ms = 20, przed = 900)
        assertTrue(e.az { e.widacWOknie("Pause / play") })
        assertEquals("pilot", Sterowanie.ekran)
        e.stuknijPalcemWOknie("Pause / play")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("playpause") } })
    }

    @Test fun edycjaZamieniaZakladki() { // 62
        val e = pilot(true)
        Sterowanie.edycja = true // tryb edycji układu (jak po „Edytuj”)
        try {
            e.czekaj(300)
            e.gest(listOf(e.zakladka("Claude")), ms = 40)
            e.stuknijPalcemWOknie("Swap with: Clipboard")
            assertTrue(e.az { "schowek" in zakladki() && "claude" !in zakladki() })
        } finally { Sterowanie.edycja = false }
    }

    @Test fun przesuniecieNaPastylceWybieraDyktowanie() { // 63
        val e = pilot(false)
        val (x1, y) = e.srodek("Remote", dokladnie = true)
        val (x2, _) = e.srodek("Dictate", dokladnie = true)
        e.przeciagnij(x1, y, x2, y, kroki = 12, ms = 40)
        assertTrue(e.az { Sterowanie.dyktowanie })
        Sterowanie.ustawTryb("mysz")
    }

    @Test fun powrotNaPadZInnegoEkranu() { // 65
        val e = pilot(false)
        e.stuknij("Media")
        assertTrue(e.az { Sterowanie.ekran == "media" })
        e.stuknij("Pad")
        assertTrue(e.az { Sterowanie.ekran == "pilot" })
    }
}
