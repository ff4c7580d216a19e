package pl.fendavia.natywna

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.qrGry

/** Dołączenie do gry na komputerze jako gość, kodem QR z ekranu gry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoscQrTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun kodQrGryOtwieraStroneGosciaWPrzegladarce() {
        val e = uruchomGlowna(agent)
        e.stuknij("Games")
        e.stuknij("Join a game")
        // Bez usług Google skaner nie rusza: kafel prowadzi już do 6 cyfr.
        assertTrue(e.az { e.widac("Enter the 6 digits from the computer screen") })
        // Odczyt skanu trafia do Gosc.zeSkanu, jak ze skanera. Obcy kod: komunikat, bez przeglądarki.
        Gosc.zeSkanu(e.akt, "https://x.pl/bitwa/gosc#abc")
        e.czekaj()
        assertTrue(e.widac("That is not a game code."))
        assertNull(shadowOf(e.akt).nextStartedActivity)
        Gosc.zeSkanu(e.akt, agent.qrGry("bitwa"))
        val i = shadowOf(e.akt).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(agent.qrGry("bitwa"), i.dataString)
        // Przeglądarka ładuje stronę gościa z komputera.
        java.net.URL(i.dataString).readText()
        assertTrue(agent.wpisy.any { it.metoda == "GET" && it.sciezka == "/bitwa/gosc" })
    }
}
