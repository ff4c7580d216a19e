package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Połączenie spoza domu kodem i znakiem potwierdzanym na komputerze. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpozaDomuTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun kodIZnakLaczaSpozaDomu() {
        val e = uruchomGlowna(agent)
        e.stuknij("Computer")
        e.stuknij("I'm away from home")
        for (c in "000000") e.stuknij(c.toString())
        assertTrue(e.az { !Pilot.trwa && Pilot.komunikat.isNotEmpty() })
        for (c in agent.kod) e.stuknij(c.toString())
        assertTrue(e.az { Pilot.spozaInfo.startsWith("ZNAK: ") })
        assertTrue(e.az(8000) { Pilot.zalogowany })
        assertTrue(Pilot.maKlucz)
        assertEquals(listOf("/api/spoza/kod", "/api/spoza/kod", "/api/spoza/stan", "/api/spoza/stan"),
            agent.wpisy.map { it.sciezka }.filter { it.startsWith("/api/spoza") })
    }
}

/** Spoza domu bez odpowiedzi komputera (osobna klasa: Pilot żyje w procesie, a ten przypadek zaczyna niepołączony). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpozaDomuBezOdpowiedziTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Komputer znika po pokazaniu znaku: czekanie kończy się po czasie, a wątek sieci wraca do pracy. */
    @Test fun wylaczonyKomputerKonczyCzekanie() {
        val e = uruchomGlowna(agent)
        e.stuknij("Computer")
        e.stuknij("I'm away from home")
        for (c in agent.kod) e.stuknij(c.toString())
        assertTrue(e.az { Pilot.spozaInfo.startsWith("ZNAK: ") })
        agent.stop()
        e.czekaj(2000)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(3))
        assertTrue(e.az { !Pilot.trwa && Pilot.komunikat.startsWith("No internet") })
        assertEquals("", Pilot.spozaInfo)
    }
}
