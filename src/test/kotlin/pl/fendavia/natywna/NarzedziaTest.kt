package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.lacze.Slot
import pl.fendavia.stubs.AgentKomputera

/**
 * Zalogowany pilot z [opcje] zapisanymi wcześniej w ustawieniach (klucz → tekst albo Boolean).
 */
internal fun pilot(agent: AgentKomputera, vararg opcje: Pair<String, Any>): Ekran {
    val p = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
    for ((k, v) in opcje) if (v is Boolean) p.putBoolean(k, v) else p.putString(k, v.toString())
    p.commit()
    return zalogowanaGlowna(agent)
}

/**
 * Przycisk pada z tą akcją, jak go stuka komórka przycisku (Sterowanie.wykonaj): przyciski stoją na
 * karcie pilota, której palec w tej uprzęży nie rozsuwa.
 */
internal fun przycisk(e: Ekran, akcja: String) {
    Sterowanie.wykonaj(Slot(listOf(akcja)), "mysz")
    e.czekaj()
}

/** Klikalne węzły wszystkich okien (też przyciski z samą ikoną, bez napisu). */
internal fun klikalne(e: Ekran) = e.wezlyOkien().filter { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) }

/** Stuka w węzeł jego akcją kliknięcia. */
internal fun stuknijWezel(e: Ekran, n: androidx.compose.ui.semantics.SemanticsNode) {
    n.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
    e.czekaj()
}

/** Narzędzie na całym ekranie pilota (Sterowanie.narzedzie). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class NarzedziaTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    // Klawiatura cyfr wysyła klawisze na komputer.
    @Test fun klawiaturaCyfr() {
        val e = pilot(agent)
        przycisk(e, "@num")
        assertEquals("num", Sterowanie.narzedzie)
        e.stuknij("7")
        e.stuknij("⌫")
        e.stuknij("Enter")
        assertTrue(e.az { agent.wpisy.count { it.sciezka == "/api/input" } >= 3 })
        assertTrue(agent.wpisy.any { it.cialo.contains("[\"7\"]") } && agent.wpisy.any { it.cialo.contains("backspace") })
    }

    // Kafel gier otwiera listę gier; wybrana gra staje się narzędziem na ekranie.
    @Test fun listaGier() {
        val e = pilot(agent)
        przycisk(e, "@gry")
        assertTrue(e.az { e.widac("Games mode") && e.widac("Ski jumping") })
        e.stuknij("Controller")
        assertEquals("kontroler", Sterowanie.narzedzie)
    }
}
