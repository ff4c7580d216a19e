/*
 * Pairs the phone with a listed computer through its code: Connect must send /api/paruj/popros. A
 * wrong code leaves Pilot.zalogowany false and shows a message. agent.kod then logs in.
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

/** Parowanie z komputerem z listy kodem, który pokazuje. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParowanieKodemTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun kodZEkranuKomputeraLaczyTelefon() {
        val e = uruchomGlowna(agent)
        e.stuknij("Computer")
        e.stuknij("Connect")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/paruj/popros" } })
        assertTrue(e.az { e.widac("The code is now on the computer screen.") })
        // Zły kod: komunikat komputera, telefon dalej niepołączony.
        for (c in "000000") e.stuknij(c.toString())
        assertTrue(e.az { Pilot.komunikat.isNotEmpty() })
        assertEquals(false, Pilot.zalogowany)
        for (c in agent.kod) e.stuknij(c.toString())
        assertTrue(e.az { Pilot.zalogowany })
        // After login, /api/state requests must carry the pin the agent issued.
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/state" && it.pin == agent.pin } })
        assertEquals(agent.nazwa, Pilot.nazwaKomputera)
    }
}
