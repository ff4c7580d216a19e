/*
 * Sends a problem report from the connection screen before any computer is known. The test asserts
 * that a too-short text is refused and that the full report arrives at the agent with no X-Pin
 * header.
 */
package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.zgloszenia

/** Zgłoszenie problemu, zanim telefon zna jakikolwiek komputer (wprost do odbiornika). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZglosBezKomputeraTest {
    /**
     * A fresh agent on a free port per test; stop() shuts it down.
     */
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun opisIdzieDoOdbiornikaBezPinu() {
        val e = uruchomGlowna(agent)
        e.stuknij("Computer")
        e.stuknij("Can't connect? Report a problem")
        e.stuknij("What happened?")
        e.czekaj(1000)  // klawiatura appki wjeżdża
        // Za krótki opis: komunikat, nic nie wychodzi.
        e.piszKlawiszami("ok")
        e.stuknij("Report")
        assertTrue(e.widac("Write at least a few words"))
        // Typed after "ok", giving "ok nie widzi" in the report.
        e.piszKlawiszami(" nie widzi")
        e.stuknij("Report")
        assertTrue(e.az(8000) { e.widac("Sent. Thank you!") })
        val w = agent.wpisy.single { it.sciezka == "/api/zgloszenie" }
        // Wpis.pin holds the X-Pin header; null means the report was sent without a PIN.
        assertEquals(null, w.pin)
        // The text is compared lowercased, so letter case does not affect the check.
        assertEquals("ok nie widzi", agent.zgloszenia.single().getString("tekst").lowercase())
    }
}
