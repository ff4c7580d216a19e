/*
 * Robolectric tests for showing the computer on a TV plugged into the phone. A helper registers an
 * external display with the presentation flag, so the app offers or uses it as a second screen.
 * Each test drives the main screen through Ekran against a stub AgentKomputera. It then checks the
 * shared EkranTv and Sterowanie state, the activity that was started, the notifications and the
 * requests the agent recorded. EkranTv state outlives a single test, so tests that switch it on
 * also switch it off.
 */
package pl.fendavia.natywna

import android.app.NotificationManager
import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import android.hardware.display.DisplayManager
import android.view.Display
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import pl.fendavia.lacze.Slot
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.tvCzeka

/** Telewizor podłączony do telefonu (USB-C → HDMI): zewnętrzny ekran prezentacji, jak go zgłasza Android. */
private fun podlaczTelewizor(): Int {
    // 2 = Display.TYPE_EXTERNAL (ukryte w SDK).
    val id = ShadowDisplayManager.addDisplay("w960dp-h540dp", 2)
    val dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
    // Presentation-category display queries only list displays carrying FLAG_PRESENTATION, so
    // without this flag the TV would not be seen as a second screen.
    shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
    return id
}

/** Podłączony telewizor → „Ekran w telewizji” → „Wyślij na TV”: okno obrazu komputera na tym ekranie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EkranTvPropozycjaTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own agent, which is
     * stopped after that test.
     */
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun podlaczonyTelewizorProponujeKomputerNaTv() {
        val e = zalogowanaGlowna(agent)
        val id = podlaczTelewizor()
        e.widzi("Screen on TV")
        e.stuknijWOknie("Send to TV")
        assertTrue(e.az { EkranTv.dziala })
        val okno = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(EkranTvOkno::class.java.name, okno.component?.className)
        // The second screen the app picks must be the display added by podlaczTelewizor, not just
        // any display.
        assertEquals(id, EkranTv.drugiEkran(e.akt)?.displayId)
        assertTrue(Sterowanie.dymek.contains("Computer on TV"))
    }
}

/** Obraz na telewizorze trwa: przycisk „Ekran TV” otwiera panel: 60 klatek, potem „Wyłącz”. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EkranTvPanelTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun panelZmieniaKlatkiIWylacza() {
        val e = zalogowanaGlowna(agent)
        podlaczTelewizor()
        e.widzi("Screen on TV")
        e.stuknijWOknie("Send to TV")
        assertTrue(e.az { EkranTv.dziala })
        // Przycisk „@ekranTv” pilota, gdy obraz już jest na telewizorze.
        Sterowanie.wykonaj(Slot(listOf("@ekranTv")), "mysz")
        e.widzi("Screen is on TV")
        e.stuknijWOknie("60 frames")
        assertEquals(60, EkranTv.klatki)
        // Both the live frame count and the stored value must read 60.
        assertEquals(60, EkranTv.zapisaneKlatki())
        e.stuknijWOknie("Turn off")
        assertFalse(EkranTv.dziala)
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Turning the picture off must leave no notification posted.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}

/** Ustawienia → TV → „Telewizory z obrazem”: kod z telewizora z appką → „To Twój telewizor?” → Tak. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ObrazNaTvTest : TvNaTescie() {
    @Test fun kodZTelewizoraDodajeGoDoObrazu() {
        // The agent is told that a TV with code 482913 is waiting at adres; both agent and adres
        // come from TvNaTescie.
        agent.tvCzeka("482913", adres)
        val e = ustawieniaTv()
        e.stuknij("TVs with the picture")
        e.stuknijAkcje("Code from the TV")
        e.wpiszCyfry("482913")
        e.stuknijRowne("Connect")
        e.widzi("A code is waiting from $adres. Is this your TV?")
        e.stuknijRowne("Yes")
        // Po odpowiedzi podsekcja zaczyna od nowa, zwinięta; otwarta pokazuje wynik i listę.
        assertTrue(e.az { agent.wpisy.count { it.sciezka == "/api/tv/zatwierdz" } == 2 && !Tv.obrazNowy })
        e.stuknij("TVs with the picture")
        e.widzi("TV added")
        e.widzi("Telewizor $adres · watching")
        val z = agent.wpisy.filter { it.sciezka == "/api/tv/zatwierdz" }.map { JSONObject(it.cialo) }
        assertEquals(listOf(false, true), z.map { it.getBoolean("pewny") })
        assertTrue(z.all { it.getString("kod") == "482913" })
    }
}

/** Przycisk „Ekran TV” z podłączonym telewizorem: obraz i dźwięk komputera na drugim ekranie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EkranTvObrazTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /**
     * Flattens the view tree depth-first with the root first; a view that is not a ViewGroup
     * yields only itself.
     */
    private fun widoki(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { widoki(g.getChildAt(it)) } } ?: emptyList())

    @Test fun obrazIDzwiekKomputeraNaTelewizorze() {
        // Dekoder H.264 telefonu (bufory do 2 MiB, jak prosi odtwarzacz) i wyjście dźwięku.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(2 shl 20, 2 shl 20) { we, wy -> wy.put(we) })
        val pcm = AtomicInteger()
        // Adds up the PCM bytes written to any AudioTrack; a total above zero means sound reached
        // the output.
        ShadowAudioTrack.addAudioDataListener { _, dane, _ -> pcm.addAndGet(dane.size) }
        val e = zalogowanaGlowna(agent)
        val id = podlaczTelewizor()
        Sterowanie.wykonaj(Slot(listOf("@ekranTv")), "mysz")
        assertTrue(e.az { EkranTv.dziala })
        val app = RuntimeEnvironment.getApplication()
        // Okno staje na ekranie telewizora, jak każe ActivityOptions.setLaunchDisplayId appki.
        val start = shadowOf(app).nextStartedActivityForResult
        val c = Robolectric.buildActivity(EkranTvOkno::class.java, start.intent, start.options)
        val okno = c.setup().get()
        assertEquals(id, okno.display?.displayId)
        // Powierzchnię SurfaceView daje system okien, gdy okno stanie na ekranie.
        val pow = ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2).surface
        val sv = widoki(okno.window.decorView).filterIsInstance<SurfaceView>().single()
        // Delegates to the real holder but hands out the ImageReader surface. surfaceCreated is
        // called by hand because no window system creates one here.
        okno.surfaceCreated(object : SurfaceHolder by sv.holder { override fun getSurface() = pow })
        val napis = widoki(okno.window.decorView).filterIsInstance<TextView>().single()
        // Waits up to 20,000 ms for the status text to hide and for audio bytes to arrive.
        assertTrue(e.az(20_000) { napis.visibility == View.GONE && pcm.get() > 0 })
        assertTrue(agent.wpisy.any { it.sciezka == "/api/tv/ustaw" && JSONObject(it.cialo).optString("dzwiek") == "telewizor" })
        // The stream request must carry a key longer than 20 characters.
        assertTrue(agent.wpisy.any { it.sciezka == "/api/tv/ws" && JSONObject(it.cialo).optString("klucz").length > 20 })
        c.pause().stop().destroy()
        // EkranTv state is shared, so it is switched off here to keep later tests from starting
        // with the picture on.
        EkranTv.wylacz(app)
    }
}
