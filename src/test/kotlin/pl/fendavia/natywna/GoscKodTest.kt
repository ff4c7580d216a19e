package pl.fendavia.natywna

import android.Manifest
import android.content.Intent
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.lacze.SpiewKanal
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.kodGosci

/** Dołączenie do gry jako gość: gra, komputer i 6 cyfr z ekranu gry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoscKodTest {
    // Jeden komputer z grą na całą klasę (każdy nowy byłby kolejnym komputerem na liście).
    companion object {
        private lateinit var agent: AgentKomputera
        @JvmStatic @BeforeClass fun start() { agent = AgentKomputera().start(0) }
        @JvmStatic @AfterClass fun stop() = agent.stop()
    }
    private var spiewa: ActivityController<SpiewEkran>? = null
    // Android zamyka ekran śpiewu, gdy test się kończy.
    @After fun zamknij() { spiewa?.pause()?.stop()?.destroy() }

    private fun wpiszKod(gra: String, kod: String): Intent {
        val e = uruchomGlowna(agent)
        e.stuknij("Games")
        e.stuknij("or enter 6 digits")
        e.stuknij(gra)
        assertTrue(e.az { e.widac("Computer: " + agent.nazwa) })
        for (c in kod) e.stuknij(c.toString())
        val i = shadowOf(e.akt).nextStartedActivity
        // Z powrotem do wyboru urządzenia, jak użytkownik: strzałka z kodu, strzałka z gier.
        e.stuknij("Back"); e.stuknij("Back")
        return i
    }

    @Test fun boberBombOtwieraStroneGoscia() {
        val i = wpiszKod("BoberBomb", agent.kodGosci)
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("${agent.url}/boberbomb/gosc#${agent.kodGosci}", i.dataString)
    }

    @Test fun spiewOtwieraMikrofonGosciaNaKomputerze() {
        val i = wpiszKod("Singing", agent.kodGosci)
        assertEquals(SpiewEkran::class.java.name, i.component?.className)
        val s = spiew(i)
        assertTrue(s.az(8000) { s.widac("Player 1") })
        assertTrue(agent.wpisy.any { it.sciezka == "/api/spiew/ws" && it.pin == agent.kodGosci })
        // Mikrofon (tu cichy) idzie do komputera ramkami głosu.
        assertTrue(s.az(5000) { agent.wpisy.any { it.sciezka == "/api/spiew/ws" && it.cialo.startsWith("{\"m\":") } })
    }

    @Test fun zlyKodGosciaKonczyBezPonawiania() {
        agent.kodGosci
        val s = spiew(wpiszKod("Singing", "000000"))
        assertTrue(s.az(8000) { s.widac(SpiewKanal.GOSC_ZLY) })
        s.czekaj(3000)
        assertEquals(1, agent.wpisy.count { it.sciezka == "/api/spiew/ws" && it.pin == "000000" })
    }

    // Android otwiera ekran śpiewu z intencji gościa; mikrofon dozwolony.
    private fun spiew(i: Intent): Ekran {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        spiewa = Robolectric.buildActivity(SpiewEkran::class.java, i).setup()
        return Ekran(spiewa!!.get())
    }
}
