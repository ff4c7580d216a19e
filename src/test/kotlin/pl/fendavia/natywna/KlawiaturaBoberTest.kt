package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.tekstPola

/** Klawiatura Bobra w trybie pisania (telefon pionowo): modyfikator + klawisz, autokorekta. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KlawiaturaBoberTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    // Trzy palce na padzie → klawiatura; Ctrl, potem c → ["ctrl","c"] (Alt i f → ["alt","f"], bez „f” w polu); po dwóch „the” literówka „teh” i spacja → „the ” na komputerze.
    @Test fun skrotIAutokorekta() {
        val e = zalogowanaGlowna(agent)
        val (x, y) = FakturaLogo.ramka!!.center.let { it.x to it.y }
        e.gest(listOf(x - 60 to y, x to y, x + 60 to y))
        assertTrue(e.az { e.widac("space") })
        e.stuk("Ctrl")
        e.stuk("c")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["ctrl","c"]""" } })
        e.stuk("Alt")
        e.stuk("f")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["alt","f"]""" } })
        // Słownik uczy się z pisania: „the” dwa razy, potem literówka „teh” wraca jako „the”.
        for (k in "the the teh ".map { if (it == ' ') "space" else it.toString() }) e.stuk(k)
        assertTrue("${agent.tekstPola} ${wejscia().takeLast(4)}", e.az { agent.tekstPola == "the the the " })
    }

    // Przytrzymany „Esc” w rzędzie nad klawiaturą otwiera „More” z pytaniem, co ma tam stać;
    // wybrany „Cofnij” (Ctrl+Z) staje na jego miejscu (zapisany rząd) i wysyła swój skrót.
    @Test fun rzadNadKlawiatura() {
        val e = zalogowanaGlowna(agent)
        val (x, y) = FakturaLogo.ramka!!.center.let { it.x to it.y }
        e.gest(listOf(x - 60 to y, x to y, x + 60 to y))
        assertTrue(e.az { e.widac("Esc") })
        e.gest(listOf(e.srodek("Esc", dokladnie = true)), ms = 20, przed = 1400)
        assertTrue(e.teksty().toString(), e.az { e.widac("What should go in place of") })
        e.stuk("Cofnij")
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0)
        assertTrue(e.teksty().toString(), e.az { prefs.getString("klawRzad", "") == "m:ctrl|m:alt|m:win|s:ctrl+z|s:tab" })
        e.stuk("More")
        assertTrue(e.az { e.widac("space") && !e.widac("Esc") })
        e.stuk("Cofnij")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["ctrl","z"]""" } })
    }

    /** Z wciśniętym Ctrl każdy krok przesunięcia po spacji idzie jako Ctrl+strzałka. */
    @Test fun ctrlZostajeNaCalePrzesuniecieSpacji() {
        val e = zalogowanaGlowna(agent)
        val (x, y) = FakturaLogo.ramka!!.center.let { it.x to it.y }
        e.gest(listOf(x - 60 to y, x to y, x + 60 to y))
        assertTrue(e.az { e.widac("space") })
        e.stuk("Ctrl")
        val s = e.srodek("space", dokladnie = true)
        e.gest(listOf(s), listOf(s.first + 60 * e.dp to s.second), ms = 200)
        fun strzalki() = wejscia().mapNotNull { it.optJSONArray("keys")?.toString() }.filter { it.contains("right") }
        assertTrue("${strzalki()}", e.az { strzalki().count { it == """["ctrl","right"]""" } >= 2 })
        assertTrue("${strzalki()}", strzalki().none { it == """["right"]""" })
    }
}
