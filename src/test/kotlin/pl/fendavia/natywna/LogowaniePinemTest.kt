/*
 * Logs in with a computer address and PIN against a stub agent whose PIN is 4711. It checks that
 * an address outside home sends nothing, a wrong PIN fails, and the right PIN logs in and saves
 * the address.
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

/** Logowanie adresem komputera i PIN-em. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogowaniePinemTest {
    private val agent = AgentKomputera(pin = "4711").start(0)
    @After fun stop() = agent.stop()

    @Test fun adresIPinLogujaZlyPinNie() {
        val e = uruchomGlowna(agent)
        e.stuknij("Computer")
        e.stuknij("Enter address and PIN")
        // Adres spoza domu: komunikat, bez żadnego zapytania.
        e.wpisz("Computer address", "8.8.8.8")
        e.wpisz("PIN", "4711")
        e.stuknij("Connect")
        assertTrue(e.az { !Pilot.trwa && Pilot.komunikat.isNotEmpty() })
        assertTrue(agent.wpisy.isEmpty())
        // Adres pełnej szerokości zamienia się na zwykły; zły PIN nie loguje.
        e.wpisz("Computer address", agent.adres.map { if (it in '!'..'~') it + 65248 else it }.joinToString(""))
        e.wpisz("PIN", "1111")
        e.stuknij("Connect")
        assertTrue(e.az { !Pilot.trwa && Pilot.komunikat.isNotEmpty() })
        assertEquals(false, Pilot.zalogowany)
        e.wpisz("PIN", "4711")
        e.stuknij("Connect")
        assertTrue(e.az { Pilot.zalogowany })
        // The saved address must equal the agent's plain address, with no fullwidth characters
        // left.
        assertEquals("http://" + agent.adres, "http://" + Pilot.adresZapisany)
    }
}
