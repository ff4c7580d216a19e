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
class MediaGrajaTest {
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
}
