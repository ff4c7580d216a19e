package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Start appki i wybór urządzenia. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun startPokazujeWyborAKomputerProwadziDoListy() {
        val e = uruchomGlowna(agent)
        // The failure message is the list of texts on screen, so a failed check shows what was
        // visible instead.
        assertTrue(e.teksty().toString(), e.widac("What do you want to control?"))
        for (t in listOf("Computer", "TV", "Projector", "Games")) assertTrue(t, e.widac(t))
        e.stuknij("Computer")
        assertEquals("start", Pilot.ekran)
        assertTrue(e.teksty().toString(), e.widac(agent.nazwa))
        // Wstecz wraca do wyboru.
        e.stuknij("Back")
        assertTrue(e.widac("What do you want to control?"))
    }
}
