package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Zadania 47, 48 i 50: przyciski nad padem (układ „zwykły”, wybrany w ustawieniach). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrzyciskiTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    private fun zPrzyciskami(): Ekran {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putString("uklad", "zwykly").putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        return zalogowanaGlowna(agent)
    }

    // Zadanie 47: Alt+Tab → keys ["alt","tab"].
    @Test fun przyciskWysylaSkrot() {
        val e = zPrzyciskami()
        e.stuknij("Alt+Tab")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["alt","tab"]""" } })
    }

    // Zadanie 50: suwak głośności: przeciągnięcie ustawia głośność komputera.
    @Test fun suwakGlosnosci() {
        val e = zPrzyciskami()
        val (x, y) = e.srodek("Głośność")
        e.gest(listOf(x to y), listOf(x - 200 to y), ms = 400)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/volume" } })
        val v = agent.wpisy.filter { it.sciezka == "/api/volume" }.map { JSONObject(it.cialo).getInt("value") }
        assertTrue(v.toString(), v.first() < 50 && v.zipWithNext().all { (a, b) -> b <= a })
    }

    // Zadanie 48: „Dodaj” → okno wyboru → akcja z „Nowości” trafia do układu (prefs „uklad”).
    @Test fun dodajPrzyciskZOknaWyboru() {
        val e = zPrzyciskami()
        e.stuknij("Add")
        assertTrue(e.az { e.tekstyOkna().any { it.contains("Add button") } })
        e.stuknijPalcemWOknie("Rzutnik")
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0)
        assertTrue(e.az { prefs.getString("uklad", "").orEmpty().contains("@rzutnik") })
    }
}
