package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.mediaStan
import pl.fendavia.stubs.naKomputerze

/** Zadania 53 i 54: kafle nad padem (układ „zwykły”): pogoda i to, co gra na komputerze. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KafleNadPademTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun zwykly() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
        .putString("uklad", "zwykly").putBoolean("v016wyspa", true).putBoolean("v_rosnie", true)

    // Zadanie 54: kafel „teraz gra” pokazuje, co gra na komputerze; pauza idzie jako {"co":"pauza"}.
    @Test fun kafelOdtwarzacza() {
        zwykly().commit()
        val e = zalogowanaGlowna(agent)
        agent.naKomputerze("spotify", "Piosenka próbna")
        assertTrue(e.az(8000) { e.widac("Piosenka próbna") })
        // Kafel zajmuje trzy kolumny siatki (do prawego brzegu komórki „Media” nad nim); na jego końcu
        // przyciski po 32 dp z odstępem 4 dp i marginesem 6 dp: poprzedni, pauza, następny.
        val pauzaX = e.srodek("Media").first + (27.5f - 58f) * e.dp
        e.palcem(pauzaX, e.srodek("Piosenka próbna").second)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/teraz-gra" && it.metoda == "POST" } })
        assertEquals("pauza", JSONObject(agent.wpisy.first { it.sciezka == "/api/teraz-gra" && it.metoda == "POST" }.cialo).getString("co"))
        assertFalse(agent.mediaStan.gra)
    }

    // Zadanie 53: kafel pogody dla miasta z ustawień pokazuje pogodę zapamiętaną przy ostatnim
    // pobraniu (świeżą, więc bez pytania usługi pogody, której tu nie ma).
    @Test fun kafelPogody() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        zwykly().putString("miastoPogody", "Kraków").commit()
        app.getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@pogoda"]],"pisz":[],"wRzedzie":4}""").commit()
        app.getSharedPreferences("pogoda", 0).edit().putString("dane", JSONObject()
            .put("miasto", "Kraków").put("temp", 12.4).put("min", 8.0).put("max", 14.0).put("wiatr", 9.0)
            .put("kod", 3).put("opis", "Pochmurno").put("ikona", "chmura").put("dla", "Kraków")
            .put("czas", System.currentTimeMillis()).put("szer", 50.06).put("dlug", 19.94).toString()).commit()
        val e = zalogowanaGlowna(agent)
        assertTrue(e.teksty().toString(), e.az { e.widac("12°") && e.widac("Kraków") })
        assertFalse(PogodaStan.laduje)
    }
}
