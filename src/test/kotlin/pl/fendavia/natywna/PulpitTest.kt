package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Zadanie 117: pulpit komputera na telefonie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PulpitTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    // 117: kafel pulpitu otwiera ekran pulpitu i jego sesję na komputerze (do dekodera: obrazu
    // zastępczy komputer nie wysyła); ✕ go zamyka.
    @Test fun pulpitOtwieraIZamyka() {
        val e = pilot(agent)
        // Obraz na TextureView (tryb testowy appki): powierzchnię daje tu host, jak ekran telefonu.
        PulpitStan.testTexture = true
        przycisk(e, "@pulpit")
        assertTrue(e.az { PulpitStan.otwarty && e.widac("Connecting to the desktop") })
        fun szukaj(v: android.view.View): android.view.TextureView? = v as? android.view.TextureView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { szukaj(g.getChildAt(it)) } }
        val tv = szukaj(e.akt.window.decorView)!!
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(android.graphics.SurfaceTexture(false), 1080, 1920)
        assertTrue(e.az { agent.wpisy.any { it.metoda == "WS" && it.sciezka == "/api/pulpit/ws" } })
        e.stuknij("Close the desktop")
        assertFalse(PulpitStan.otwarty)
    }
}
