package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Parowanie kodem QR z ekranu komputera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun skanerBezUslugGoogleProsiOCyfryAKodQrLaczy() {
        val e = uruchomGlowna(agent)
        e.stuknij("Computer")
        e.stuknij("Scan code")
        // Bez usług Google skaner nie rusza: własna ścieżka appki.
        assertTrue(e.az { Pilot.skanerNieDziala })
        assertTrue(e.widac("Scanner unavailable. Enter the 6 digits."))
        // Odczyt skanu trafia do zeSkanu, jak ze skanera.
        zeSkanu("http://8.8.8.8/#kod=123456")
        assertTrue(e.az { Pilot.komunikat.isNotEmpty() && !Pilot.trwa })
        zeSkanu(agent.qr)
        assertTrue(e.az { Pilot.zalogowany })
        assertTrue(agent.wpisy.any { it.sciezka == "/api/paruj/kod" })
    }
}
