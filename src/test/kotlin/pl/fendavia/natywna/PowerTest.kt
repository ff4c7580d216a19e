package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Boards — przyciski, pad z powrotem, MIDI i edycja układu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PowerTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun boards(): Ekran {
        val e = pilot(agent)
        przycisk(e, "@power")
        assertTrue(e.az { e.widac("Praca") })
        e.stuknij("Praca")
        assertTrue(e.az { e.widac("Mouse here") })
        return e
    }

    // Klawisz Esc z układu „Praca” idzie na komputer; „Mouse here” → pad z pigułką powrotu do Boards.
    @Test fun przyciskIPowrot() {
        val e = boards()
        e.stuknijOstatni("Esc")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("[\"esc\"]") } })
        e.stuknij("Mouse here")
        assertEquals("", Sterowanie.narzedzie)
        assertTrue(e.az { e.widac("Back to Boards") })
        e.stuknij("Back to Boards")
        assertEquals("power", Sterowanie.narzedzie)
    }

    // W edycji pusta komórka układu „Własny” dostaje element MIDI; po „Done” gra nutę na komputerze.
    @Test fun edycjaINutaMidi() {
        val e = boards()
        e.stuknij("Własny")
        e.stuknijAkcje("Edit")
        assertTrue(e.az { PowerStan.edycja && e.widac("New board") })
        // Puste komórki siatki to klikalne kwadraty bez napisu.
        val kom = e.akt.window.decorView.width / 7f
        val pole = klikalne(e).first { n ->
            val r = n.boundsInWindow
            n.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].label == null &&
            r.width in kom * 0.6f..kom * 1.4f && r.height in kom * 0.6f..kom * 1.4f &&
                n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.isNullOrEmpty()
        }
        stuknijWezel(e, pole)
        e.stuknij("MIDI")
        assertTrue(e.az { e.widac("Note ") })
        e.stuknijAkcje("Done")
        e.stuknijOstatni("Note ")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/midi" && JSONObject(it.cialo).optString("t") == "nuta" } })
    }
}
