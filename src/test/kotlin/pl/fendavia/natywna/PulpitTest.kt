package pl.fendavia.natywna

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import pl.fendavia.stubs.AgentKomputera

/** Pulpit komputera na telefonie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PulpitTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    // Kafel pulpitu otwiera ekran pulpitu i jego sesję na komputerze; klatki H.264 po UDP idą
    // przez dekoder appki na ekran (napis „łączę” znika, żaden inny w jego miejsce); ✕ go zamyka.
    @Test fun pulpitOtwieraIZamyka() {
        // Dekoder H.264 na liście kodeków telefonu (MediaCodec Robolectrica go gra).
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).setProfileLevels(arrayOf()).build()).build())
        val e = pilot(agent)
        // Obraz na TextureView (tryb testowy appki): powierzchnię daje tu host, jak ekran telefonu.
        PulpitStan.testTexture = true
        przycisk(e, "@pulpit")
        assertTrue(e.az { PulpitStan.otwarty && e.widac("Connecting to the desktop") })
        fun szukaj(v: android.view.View): android.view.TextureView? = v as? android.view.TextureView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { szukaj(g.getChildAt(it)) } }
        val tv = szukaj(e.akt.window.decorView)!!
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(android.graphics.SurfaceTexture(false), 1080, 1920)
        // Napis ekranu pulpitu (ostatni, nad wszystkim) znika, gdy z dekodera wyjdzie pierwsza klatka:
        // nie ma już „łączę” ani powodu końca w jego miejscu.
        val przed = e.teksty()
        assertTrue(e.az(20_000) { !e.widac("Connecting to the desktop") && !e.widac("Open in the browser") && e.teksty().size == przed.size - 2 })
        assertTrue(agent.wpisy.any { it.metoda == "WS" && it.sciezka == "/api/pulpit/ws" && it.cialo == """{"t":"udp"}""" })
        assertTrue(agent.wpisy.any { it.metoda == "UDP" && it.cialo.startsWith("H") })
        e.stuknij("Close the desktop")
        assertFalse(PulpitStan.otwarty)
    }

    /** Zerowanie gestów puszcza na komputerze trzymany lewy przycisk myszy. */
    @Test fun zerowaniePuszczaTrzymanyPrzycisk() {
        val wyslane = mutableListOf<String>()
        val g = pl.fendavia.lacze.PulpitGesty({ 0L }, { wyslane += it })
        g.trzymajLewy(true)
        g.zeruj()
        assertEquals("u", org.json.JSONObject(wyslane.last()).getString("t"))
    }
}
