package pl.fendavia.natywna

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.kodGosci

/** Zadanie 11: dołączenie do gry jako gość: gra, komputer i 6 cyfr z ekranu gry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoscKodTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun boberBombOtwieraStroneGoscia() {
        val e = uruchomGlowna(agent)
        e.stuknij("Games")
        e.stuknij("or enter 6 digits")
        e.stuknij("BoberBomb")
        assertTrue(e.az { e.widac("Computer: " + agent.nazwa) })
        for (c in agent.kodGosci) e.stuknij(c.toString())
        val i = shadowOf(e.akt).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("${agent.url}/boberbomb/gosc#${agent.kodGosci}", i.dataString)
    }
}
