package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.naKomputerze
import java.io.File

/** Zadania 80–90: zakładka Media i Bober Music. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MediaTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot z paskiem zakładek na dole (wybór „Zakładki” z pierwszej konfiguracji), zakładka Media. */
    private fun media(klawiatura: String = "bober"): Ekran {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("wyspaDolna", true).putString("klawiatura", klawiatura).commit()
        // Appka startuje od nowa: pilot, bez otwartych arkuszy i pisania.
        Sterowanie.ekran = "pilot"; MediaStan.otw = false; MediaStan.poleQ = null; MediaStan.pisze = false
        MediaStan.wybierz("suwaki")
        Opcje.wyspaDolna = true; Opcje.klawiatura = klawiatura
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Media")
        e.czekaj(500)
        return e
    }

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka }.map { it.cialo }

    /** Dolny rząd karty (nad karuzelą): kółko wyciszenia przy prawej krawędzi, pastylka obok. */
    private fun dolnyRzad(e: Ekran, odPrawej: Float) {
        val y = e.ramki("Claude").last().center.y - 146 * e.dp
        e.palcem(e.akt.window.decorView.width - odPrawej * e.dp, y)
    }

    /** Środek [i]-tego z pięciu kafelków rzędu karty uniwersalnej (wagi 1, 1, 1,3, 1, 1; odstępy 6 dp). */
    private fun kostka(e: Ekran, i: Int) {
        val wagi = listOf(1f, 1f, 1.3f, 1f, 1f)
        val szer = e.akt.window.decorView.width - 40 * e.dp - 24 * e.dp
        val x = 20 * e.dp + szer * (wagi.take(i).sum() + wagi[i] / 2) / wagi.sum() + i * 6 * e.dp
        e.palcem(x, e.ramki("+10 s").first().center.y)
    }

    /** Zadanie 82, błąd: gdy na komputerze nic nie gra, komputer odpowiada, że nie widzi odtwarzacza. */
    @Test fun kartaUniwersalnaBezOdtwarzacza() {
        val e = media()
        assertTrue(e.az(4000) { e.widac("Odtwarzacz") })
        kostka(e, 3)
        assertTrue(e.az { e.tekstyOkien().any { it.contains("Nie widzę odtwarzacza na komputerze") } })
        assertEquals(listOf("""{"co":"przod"}"""), wyslane("/api/teraz-gra/odtwarzacz"))
    }

    /** Zadanie 82: kafelki uniwersalnej karty (+10 s, pauza, następny) idą do odtwarzacza na komputerze. */
    @Test fun kartaUniwersalna() {
        agent.naKomputerze("vlc", "Film.mkv", 5400)
        val e = media()
        assertTrue(e.az(6000) { e.widac("Film.mkv") })
        kostka(e, 3)
        kostka(e, 2)
        kostka(e, 4)
        assertTrue(e.az { wyslane("/api/teraz-gra/odtwarzacz").size >= 3 })
        assertEquals(listOf("przod", "pauza", "nast"),
            wyslane("/api/teraz-gra/odtwarzacz").map { org.json.JSONObject(it).getString("co") })
        assertTrue(e.az(4000) { e.widac("Utwór 2") })
    }

    /** Zadanie 80: karta Media idzie za tym, co zaczęło grać na komputerze. */
    @Test fun mediaIdzieZaTymCoGra() {
        val e = media()
        assertTrue(e.az(4000) { e.widac("Odtwarzacz") })
        agent.naKomputerze("youtube", "Lofi hip hop radio")
        assertTrue(e.az(6000) { e.widac("Lofi hip hop radio") })
        agent.naKomputerze("vlc", "Film.mkv")
        assertTrue(e.az(6000) { e.widac("Film.mkv") && e.widac("Also playing: YouTube") })
        assertEquals("vlc", MediaUniStan.stan.pokazany)
        assertTrue(wyslane("/api/teraz-gra?graja=1").isNotEmpty())
    }

    /** Zadanie 86: kółko wyciszenia wycisza komputer i przywraca dźwięk. */
    @Test fun wyciszenie() {
        val e = media()
        dolnyRzad(e, 34f)
        assertTrue(e.az { Pilot.wyciszony })
        dolnyRzad(e, 34f)
        assertTrue(e.az { !Pilot.wyciszony })
        assertEquals(listOf("""{"muted":true}""", """{"muted":false}"""), wyslane("/api/mute"))
    }
}
