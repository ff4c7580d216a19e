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
class MediaWyciszTest {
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
