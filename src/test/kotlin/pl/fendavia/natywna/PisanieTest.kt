package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.tekstPola

/** Zadanie 39: pisanie do komputera w polu pisania (telefon poziomo). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land")
class PisanieTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    /** Pilot, potem trzy palce na padzie: tryb pisania. */
    private fun piszacy(): Ekran {
        FakturaLogo.ramka = null // położenie logo pada z tej aktywności, nie z poprzedniej
        val e = zalogowanaGlowna(agent)
        e.az { FakturaLogo.ramka != null }
        repeat(2) {
            if (e.widac("On computer")) return e
            val (x, y) = FakturaLogo.ramka!!.center.let { it.x to it.y }
            e.gest(listOf(x - 60 to y, x to y, x + 60 to y))
            e.az(2000) { e.widac("On computer") }
        }
        assertTrue("${Sterowanie.pisanie} ${e.teksty()}", e.widac("On computer"))
        return e
    }

    // Zadanie 39: tekst z pola idzie jedną edycją, pole komputera go ma, lustro trzyma pole telefonu w zgodzie.
    @Test fun piszeDoKomputera() {
        val e = piszacy()
        e.stuknij("Clear")
        e.wpisz("Type", "Ala ma kota")
        assertTrue(e.az { agent.tekstPola == "Ala ma kota" })
        assertEquals("""[{"tekst":"Ala ma kota"}]""", wejscia().first { it.optString("t") == "edycja" }.getJSONArray("kroki").toString())
        // Lustro: pole telefonu trzyma to, co podaje pole komputera.
        assertTrue(e.az { agent.wpisy.any { it.sciezka.startsWith("/api/tekst-pola?czekaj=1&mam=") } })
        assertTrue(e.az { Pole.wartosc.text == "Ala ma kota" })
    }

    @Test fun klawiszeEdycji() {
        val e = piszacy()
        e.stuknij("Clear")
        e.wpisz("Type", "abcdef")
        assertTrue(e.az { agent.tekstPola == "abcdef" })
        if (!e.widac("Start")) e.stuknij("Keys")
        e.stuknij("Start")
        e.przytrzymaj("Delete", 1500)
        assertTrue(e.az { agent.tekstPola.length <= 3 })
        assertTrue(wejscia().count { it.optJSONArray("keys")?.optString(0) == "delete" } >= 3)
        e.stuknij("Enter")
        assertTrue(e.az { agent.tekstPola.endsWith("\n") })
    }
}
