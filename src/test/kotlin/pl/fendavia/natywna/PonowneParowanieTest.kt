/*
 * Pairs by scanning the agent's QR code, then changes the agent's PIN. The next request, a volume
 * POST, should log the phone out, return it to the "start" screen and show "Connect the phone
 * again".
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

/** Komputer zmienił PIN — telefon się wylogowuje i prosi o ponowne połączenie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PonowneParowanieTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun zmienionyPinWylogowuje() {
        val e = uruchomGlowna(agent)
        zeSkanu(agent.qr)
        assertTrue(e.az { Pilot.zalogowany })
        // Only the agent's PIN changes, so the phone still sends the old one.
        agent.pin = "9999"
        Pilot.obok("POST", "/api/volume", org.json.JSONObject().put("value", 30)) {}
        assertTrue(e.az { !Pilot.zalogowany })
        assertEquals("start", Pilot.ekran)
        assertTrue(e.teksty().toString(), e.widac("Connect the phone again"))
    }
}
