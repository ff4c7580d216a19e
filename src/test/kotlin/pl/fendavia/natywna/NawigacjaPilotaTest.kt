/*
 * Tests how the remote moves between screens with the tab bar, the pill, held tabs, the edit mode,
 * the quick-action wheel and the system back button. Each test gets its screen from the private
 * pilot(), which saves settings and then logs in to a stub computer agent. Each test then taps,
 * holds or drags, and uses az to wait until the shared Sterowanie, KoloStan or Opcje state
 * changes, or until the agent's wpisy records a request. These objects outlive a single test, so
 * tests that change edycja, dyktowanie or koloZapis set them back in finally blocks or in a
 * closing call.
 */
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
import pl.fendavia.lacze.KoloGeometria
import pl.fendavia.stubs.AgentKomputera

/** Poruszanie się po pilocie paskiem zakładek. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class NawigacjaPilotaTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own started agent,
     * and agent.wpisy holds only that test's requests.
     */
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot kogoś, kto w konfiguracji wybrał pasek zakładek ([zakladki]) albo gest. */
    private fun pilot(zakladki: Boolean): Ekran {
        // commit() writes synchronously, so these settings are stored before zalogowanaGlowna
        // builds the screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("wyspaDolna", zakladki).putString("uklad", "zwykly").putString("napisy", "tak")
            .putBoolean("v011uklad", true).putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        // A saved layout: the "mysz" tool has one row with "@ekran" and "media", "pisz" is empty,
        // and wRzedzie is 4.
        RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@ekran","media"]],"pisz":[],"wRzedzie":4}""").commit()
        val e = zalogowanaGlowna(agent)
        // Ekran z poprzedniej próby (obiekty żyją w JVM): wstecz na pilota, jak użytkownik.
        if (Sterowanie.ekran != "pilot") { Sterowanie.ekran = "pilot"; e.czekaj(500) }
        return e
    }

    @Test fun zakladkiPrzelaczajaEkrany() {
        val e = pilot(true)
        assertEquals(listOf("media", "claude", "pilot", "tv", "wiecej"), zakladki())
        e.stuknij("Media")
        assertTrue(e.az { Sterowanie.ekran == "media" })
        e.stuknij("Claude")
        assertTrue(e.az { Sterowanie.ekran == "claude" })
    }

    /** Środek zakładki [napis] na wyspie (najniżej leżący węzeł z tym napisem). */
    private fun Ekran.zakladka(napis: String) = ramki(napis).maxBy { it.top }.center.let { it.x to it.y }

    @Test fun trzymanieZakladkiPokazujeSkroty() {
        val e = pilot(true)
        // przed = 900 keeps the finger down before it lifts, so this counts as a hold, not a tap.
        // The hold opens the shortcut popup, and the screen stays "pilot".
        e.gest(listOf(e.zakladka("Media")), ms = 20, przed = 900)
        assertTrue(e.az { e.widacWOknie("Pause / play") })
        assertEquals("pilot", Sterowanie.ekran)
        e.stuknijPalcemWOknie("Pause / play")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("playpause") } })
    }

    @Test fun edycjaZamieniaZakladki() {
        val e = pilot(true)
        // Edit mode is set directly on the shared object, and the finally below turns it off for
        // later tests.
        Sterowanie.edycja = true // tryb edycji układu (jak po „Edytuj”)
        try {
            e.czekaj(300)
            // A short 40 ms gesture. In edit mode, a tap on a tab offers a swap instead of
            // switching screens.
            e.gest(listOf(e.zakladka("Claude")), ms = 40)
            e.stuknijPalcemWOknie("Swap with: Clipboard")
            assertTrue(e.az { "schowek" in zakladki() && "claude" !in zakladki() })
        } finally { Sterowanie.edycja = false }
    }

    @Test fun przesuniecieNaPastylceWybieraDyktowanie() {
        // false selects the gesture pill instead of the tab bar, so the "Remote" and "Dictate"
        // labels are on screen.
        val e = pilot(false)
        val (x1, y) = e.srodek("Remote", dokladnie = true)
        val (x2, _) = e.srodek("Dictate", dokladnie = true)
        e.przeciagnij(x1, y, x2, y, kroki = 12, ms = 40)
        assertTrue(e.az { Sterowanie.dyktowanie })
        // Sets the mode back to "mysz" so later tests do not start in dictation.
        Sterowanie.ustawTryb("mysz")
    }

    @Test fun koloSzybkichAkcji() {
        val e = pilot(true)
        // Ustawienia → Buttons → Pill and tabs: przełącznik koła.
        e.stuknijOstatni("Settings")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        // "Buttons" is tapped only when a different settings section is open.
        if (Ust.otwarta != "przyciski") e.stuknij("Buttons")
        e.stuknij("Pill and tabs")
        e.przelacznikPo("Quick-action wheel")
        // Whatever the outcome, the finally block sets Opcje.koloZapis back to null.
        try {
            assertTrue(Opcje.kolo)
            e.stuknijOstatni(napisZakladki("pilot", 5))
            assertTrue(e.az { KoloStan.widac() })
            e.czekaj(500)
            // Koło rysuje same ikony: miejsca pól i opcji z jego geometrii (guzik przy prawej krawędzi).
            val d = e.dp
            val v = e.akt.window.decorView
            // The sizes are multiplied by e.dp, so the centres computed from u are window pixels,
            // the same units palcem gets elsewhere from boundsInWindow.
            val u = KoloGeometria.uklad(v.width.toFloat(), v.height.toFloat(), KoloGeometria.Krawedz.PRAWA, Opcje.koloY, 5,
                KoloGeometria.Wymiary(26 * d, 6 * d, 96 * d, 28 * d, 160 * d, 28 * d, 8 * d, 8 * d))
            e.palcem(u.cx, u.cy)
            assertTrue(e.az { KoloStan.otwarte })
            // Field index 3 must be the one labelled "Computer".
            val (px, py) = KoloGeometria.srodkiPol(u)[3]
            e.palcem(px, py)
            assertTrue(e.az { KoloStan.pole == 3 && e.widac("Computer") })
            // Taps the first option of field 3, which must send exactly one "zablokuj" request and
            // close the wheel.
            val (ox, oy) = KoloGeometria.srodkiOpcji(u, KoloGeometria.katyOpcji(u, 3, 2))[0]
            e.palcem(ox, oy)
            assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/komputer" } })
            assertEquals(listOf("""{"akcja":"zablokuj"}"""), agent.wpisy.filter { it.sciezka == "/api/komputer" }.map { it.cialo })
            assertTrue(!KoloStan.otwarte)
        } finally { Opcje.koloZapis = null }
    }

    @Test fun powrotNaPadZInnegoEkranu() {
        val e = pilot(false)
        e.stuknij("Media")
        assertTrue(e.az { Sterowanie.ekran == "media" })
        // Here pilot(false) is used, so the pill's "Pad" label is the only way back, with no tab.
        e.stuknij("Pad")
        assertTrue(e.az { Sterowanie.ekran == "pilot" })
    }

    /** Systemowe „wstecz” na ekranie Media wraca na pilota. */
    @Test fun wsteczWracaNaPilota() {
        val e = pilot(true)
        e.stuknij("Media")
        assertTrue(e.az { Sterowanie.ekran == "media" })
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { Sterowanie.ekran == "pilot" })
    }
}

/**
 * Stuka palcem w przełącznik (węzeł ze stanem wł./wył.), który w drzewie stoi pierwszy po etykiecie [etykieta]:
 * przewija ekran, żeby stał na środku (ramka węzła za krawędzią przewijania jest pusta), i potem wraca.
 */
internal fun Ekran.przelacznikPo(etykieta: String) {
    // Looks up the node again on each call, because the bounds found before scrolling no longer
    // hold afterwards. first throws when no toggleable node follows the label.
    fun przelacznik(): androidx.compose.ui.semantics.SemanticsNode {
        val w = wezlyOkien()
        val od = w.indexOfFirst { n -> n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.any { it.text.contains(etykieta) } == true }
        if (od < 0) throw AssertionError("Nie ma „$etykieta”; jest: ${teksty()}")
        return w.drop(od + 1).first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) }
    }
    val n = przelacznik()
    var p = n.parent
    // Walks up to the nearest ancestor that can scroll. If there is none, przewin is null and both
    // scroll calls are skipped.
    while (p != null && !p.config.contains(androidx.compose.ui.semantics.SemanticsActions.ScrollBy)) p = p.parent
    val przewin = p?.config?.get(androidx.compose.ui.semantics.SemanticsActions.ScrollBy)?.action
    // This is the offset from the toggle's centre to the window's middle. Example: a toggle at y
    // 1500, 100 high, in an 1800-high window gives 1500 + 50 - 900 = 650.
    val o = n.positionInWindow.y + n.size.height / 2f - akt.window.decorView.height / 2f
    // Przewijanie w dół chowa pasek zakładek (Opcje.wyspaChowaj), w górę pokazuje: czeka, aż ekran stanie.
    przewin?.invoke(0f, o); czekaj(1200)
    val r = przelacznik().boundsInWindow
    if (r.isEmpty) throw AssertionError("Przełącznik po „$etykieta” ma pustą ramkę $r")
    palcem(r.center.x, r.center.y)
    // Always scrolls upward, by |o| + 10, whatever the sign of o. Example: o = 650 gives -660, and
    // o = -200 gives -210. Ending on an upward scroll brings the tab bar back.
    przewin?.invoke(0f, -kotlin.math.abs(o) - 10f); czekaj(1200)
}
