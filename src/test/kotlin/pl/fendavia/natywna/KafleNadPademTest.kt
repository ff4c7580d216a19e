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
import pl.fendavia.stubs.UslugaPogody
import pl.fendavia.stubs.mediaStan
import pl.fendavia.stubs.naKomputerze

/** Kafle nad padem (układ „zwykły”): pogoda i to, co gra na komputerze. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KafleNadPademTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun zwykly() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
        .putString("uklad", "zwykly").putBoolean("v016wyspa", true).putBoolean("v_rosnie", true)

    // Kafel „teraz gra” pokazuje, co gra na komputerze; pauza idzie jako {"co":"pauza"}.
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

    // Kafel pogody pyta usługę pogody o miasto z ustawień, potem o prognozę dla jego
    // współrzędnych; miasta, którego usługa nie zna, nie pokazuje.
    @Test fun kafelPogody() {
        val pogoda = UslugaPogody().start()
        try {
            UslugaPogody.mapujHosty()
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            zwykly().putString("miastoPogody", "Gdańsk").commit()
            app.getSharedPreferences("uklad", 0).edit()
                .putString("uklad", """{"mysz":[["@pogoda"]],"pisz":[],"wRzedzie":4}""").commit()
            val e = zalogowanaGlowna(agent)
            // 54,35° N: 30 − 54,35·0,35 ≈ 11°.
            assertTrue(e.teksty().toString(), e.az(8000) { e.widac("11°") && e.widac("Gdańsk") })
            assertEquals(listOf("/v1/search?name=Gda%C5%84sk&count=1&language=pl"), pogoda.wpisy.take(1))
            assertTrue(pogoda.wpisy[1].startsWith("/v1/forecast?latitude=54.35&longitude=18.65"))
            Opcje.miastoPogody = "Atlantyda"
            assertTrue(e.az(8000) { PogodaStan.komunikat == "City not found" && e.widac("No weather") })
        } finally { pogoda.stop() }
    }
}
