/*
 * Robolectric UI tests for the presentation tool, run against an AgentKomputera stub that records
 * every request the app makes. Each test opens the tool through pilot, taps through the
 * presentation bar and its settings, and then asserts two things. The first is the recorded
 * traffic: key presses sent to /api/input and drawing frames on the /api/rysuj/ws socket. The
 * second is shared state in PrezStan, Opcje and Sterowanie. Every test gets a fresh agent, which
 * is stopped after the test.
 */
package pl.fendavia.natywna

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Tryb prezentacji. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PrezentacjaTest {
    /**
     * JUnit builds a new class instance for each test, so each test records into its own agent.
     */
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    // Układ „zwykły” bez przycisków: pod prezentacją nie ma karty wyspy, której przyciski („Cofnij”,
    // strzałka) myliłyby się z paskiem prezentacji.
    private fun pilot(agent: AgentKomputera): Ekran {
        // The layout is written with commit, which is synchronous, before the screen is built, so
        // the empty mysz and pisz lists are already in place when it starts.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[],"pisz":[],"wRzedzie":4}""").commit()
        return pl.fendavia.natywna.pilot(agent, "uklad" to "zwykly", "v016wyspa" to true, "v_rosnie" to true)
    }

    /**
     * The entries keep their recording order, so dropping an earlier count later leaves only the
     * newer frames.
     */
    private fun ramki() = agent.wpisy.filter { it.metoda == "WS" && it.sciezka == "/api/rysuj/ws" }.map { it.cialo }
    private fun klawisze() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { it.cialo }

    // Następny/Czarny wysyłają klawisze, licznik slajdów rośnie; Vol− to laser, Vol+ pisak.
    @Test fun slajdyLaserIPisak() {
        val e = pilot(agent)
        przycisk(e, "@prezentacja")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/open" && it.cialo.contains("\"rysuj\"") } })
        e.stuknij("Start")
        e.stuknij("Następny")
        assertTrue(e.az { klawisze().any { it.contains("[\"right\"]") } })
        assertTrue(e.widac("Slajd 2"))
        e.stuknij("Czarny")
        assertTrue(e.az { klawisze().any { it.contains("[\"b\"]") } })
        e.klawisz(KeyEvent.KEYCODE_VOLUME_DOWN)
        // Volume down has to produce both kinds of laser frame: one whose "l" carries an array,
        // and the bare {"l":0} frame.
        assertTrue(e.az { ramki().any { it.startsWith("{\"l\":[") } && ramki().contains("{\"l\":0}") })
        // Volume up is sent as separate down and up events, so PrezStan.trzyma can be checked
        // while the key is still held.
        e.akt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        e.czekaj()
        assertEquals("pisak", PrezStan.trzyma)
        assertTrue(e.az { ramki().any { it.startsWith("{\"s\":[") } })
        e.akt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        // The frame count is taken before the tap, so only frames sent after "Cofnij" are searched
        // for the "c" frame.
        val przed = ramki().size
        e.stuknij("Cofnij")
        assertTrue(e.az { ramki().drop(przed).any { it.startsWith("{\"c\":") } })
    }

    // Prompter z ustawień, notatki wpisane i zapisane, po slajdzie 2 widać jego notatkę.
    @Test fun notatkiIUstawienia() {
        val e = pilot(agent)
        przycisk(e, "@prezentacja")
        e.stuknij("Start")
        // Okrągłe przyciski paska (same ikony) w rzędzie „Slajd 1”: ustawienia to przedostatni.
        val y = e.srodek("Slajd 1").second
        // This keeps clickable nodes within 10 dp of the "Slajd 1" row, sorts them left to right
        // and takes the second to last; with five icons, that is index 3.
        val ust = klikalne(e).filter { Math.abs(it.boundsInWindow.center.y - y) < 10 * e.dp }
            .sortedBy { it.boundsInWindow.left }.let { it[it.size - 2] }.boundsInWindow.center
        e.palcem(ust.x, ust.y)
        assertTrue(e.az { e.widac("Prompter z notatkami") })
        e.przelacz(0)
        assertTrue(Opcje.prezPrompter)
        // The same point is tapped again; after the prompter is switched on, the pencil hint
        // should show.
        e.palcem(ust.x, ust.y)
        assertTrue(e.az { e.widac("Stuknij ołówek") })
        // Ołówek: pierwsze z trzech kółek promptera tuż nad rzędem Start/Koniec.
        val gora = klikalne(e).first { "Start" in it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }.boundsInWindow.top
        // Candidates are nodes whose bottom edge lies between 80 dp above the top of "Start" and
        // that top; the leftmost one is taken.
        stuknijWezel(e, klikalne(e).filter { it.boundsInWindow.bottom in (gora - 80 * e.dp)..gora }.minBy { it.boundsInWindow.left })
        assertTrue(e.az { e.widac("Gotowe") })
        val pole = e.wezlyOkien().first { it.config.contains(SemanticsActions.SetText) }
        // Text is set through the SetText semantics action; "---" separates slides, so this text
        // counts as two slides' notes.
        pole.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString("Powitanie\n---\nWyniki roku"))
        e.czekaj()
        assertTrue(e.widac("Notatki (2 sl.)"))
        e.stuknij("Gotowe")
        assertTrue(e.az { e.widac("Powitanie") })
        e.stuknij("Następny")
        assertTrue(e.az { e.widac("Wyniki roku") })
        // The notes are stored verbatim in prezentacja.txt in the app's files directory.
        assertEquals("Powitanie\n---\nWyniki roku", java.io.File(e.akt.filesDir, "prezentacja.txt").readText())
    }

    /** Systemowe „wstecz” zamyka najpierw podpowiedź (zapamiętaną jako widzianą), potem prezentację. */
    @Test fun wsteczZamykaPodpowiedzIPrezentacje() {
        val e = pilot(agent)
        // The flag is reset so the hint shows and the first back press has something to close.
        Opcje.prezPomocBylo = false
        przycisk(e, "@prezentacja")
        assertTrue(e.az { Sterowanie.narzedzie == "prezentacja" && e.widac("Laser i pisak") })
        // The first back press should only close the hint and mark it as seen, while the tool
        // stays open.
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { Opcje.prezPomocBylo && !e.widac("Laser i pisak") })
        assertEquals("prezentacja", Sterowanie.narzedzie)
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { Sterowanie.narzedzie == "" })
    }
}
