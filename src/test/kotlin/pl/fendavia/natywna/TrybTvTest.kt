package pl.fendavia.natywna

import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.AudioManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import pl.fendavia.stubs.AudioZPolityka
import pl.fendavia.stubs.KoderZPowierzchnia

/** Przesunięcie palca na padzie rusza kursorem przystawki, stuknięcie to klik. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TrybTvTest : TvNaTescie() {
    @Test fun przesuniecieNaPadzieRuszaKursoremAStuknieciePotwierdza() {
        val e = sparuj(start(uruchomGlowna()))
        val w = e.akt.window.decorView
        val x = w.width / 2f
        val y = w.height / 2f
        e.przeciagnij(x, y, x + 200, y + 80)
        e.czekajNa("/api/mysz {\"t\":\"ruch\"")
        e.dotknij(MotionEvent.ACTION_DOWN, x, y)
        e.czekaj(40)
        e.dotknij(MotionEvent.ACTION_UP, x, y)
        e.czekaj(600)
        e.czekajNa("/api/mysz {\"t\":\"klik\"}")
    }
}

/** „Wyjdź” bez logowania wraca do wyboru. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvWyjscieTest : TvNaTescie() {
    @Test fun wyjscieZTrybuTvWracaDoWyboru() {
        val e = sparuj(start(uruchomGlowna()))
        e.stuknij("Exit")
        assertFalse(Tv.tryb)
        e.widzi("What do you want to control?")
    }
}

/** Zalogowany: „Komputer” wraca do pada komputera, „Ustawienia” do ustawień telewizora. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvWyjscieZalogowanyTest : TvNaTescie() {
    @Test fun zalogowanyKomputerWracaDoPadaAUstawieniaDoTelewizora() {
        val e = sparuj(start(zalogowanaGlowna(agent)))
        e.stuknij("Computer")
        assertFalse(Tv.tryb)
        e.widzi("The pad controls the computer")
        Tv.wlacz()
        e.czekaj()
        e.stuknij("Settings")
        assertEquals("wiecej", Sterowanie.ekran)
        assertEquals("tv", Ust.otwarta)
        e.widzi("Manual connection")
    }
}

/** Klawisze głośności telefonu w trybie TV idą do telewizora, nie do komputera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvKlawiszeGlosnosciTest : TvNaTescie() {
    @Test fun klawiszeGlosnosciTelefonuIdaDoTelewizora() {
        val e = sparuj(start(zalogowanaGlowna(agent)))
        e.akt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        e.akt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        e.czekajNa("/api/klawisz {\"k\":\"VOLUMEUP\"}")
        e.akt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        e.akt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        e.czekajNa("/api/klawisz {\"k\":\"VOLUMEDOWN\"}")
        assertTrue(agent.wpisy.none { it.sciezka == "/api/volume" })
    }
}

/** Przystawka, która zapomniała telefon (401), każe sparować od nowa. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvBezKluczaTest : TvNaTescie() {
    @Test fun przystawkaBezKluczaProsiOPonowneParowanie() {
        val e = sparuj(start(uruchomGlowna()))
        skrzynka.proces.outputStream.run { write("zapomnij\n".toByteArray()); flush() }
        assertTrue(skrzynka.czekajNa("telefon usunięty", 3000) != null)
        e.stuknij("Home")
        assertTrue(e.az { Tv.samInfo == "The Mi Box no longer knows this phone. Pair it again." })
    }
}

/** „Przyciski” na dole pola: machnięcie w prawo to strzałka RIGHT, OK okrągłego krzyżaka to ENTER. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvStrzalkiTest : TvNaTescie() {
    @Test fun machniecieToStrzalkaAOkKrzyzakaToEnter() {
        val e = sparuj(start(uruchomGlowna()))
        e.stuknij("Buttons")
        assertEquals("strzalki", Tv.padTryb)
        // Machnięcie przy lewym brzegu pola strzałek, obok krzyżaka, na wysokości jego środka.
        val y = e.srodek("OK", dokladnie = true).second
        e.gest(listOf(30 * e.dp to y), listOf(90 * e.dp to y), ms = 200)
        e.czekajNa("/api/klawisz {\"k\":\"RIGHT\"}")
        e.stuk("OK")
        e.czekajNa("/api/klawisz {\"k\":\"ENTER\"}")
        assertEquals(2, odebrala("/api/klawisz").size)
    }
}

/** Wyspy przycisków TV (rozwinięte zakładką „TV”): Home, wycisz, głośniej, Netflix; wyłączenie przytrzymaniem. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvPrzyciskiTest : TvNaTescie() {
    @Test fun przyciskiTvIWylaczeniePrzytrzymaniem() {
        val e = sparuj(start(uruchomGlowna()))
        e.stuknij("TV")
        assertTrue(Tv.otwGora && Tv.otwDol)
        e.stuknij("Home")
        e.czekajNa("/api/klawisz {\"k\":\"HOME\"}")
        e.stuknij("Mute")
        e.czekajNa("/api/klawisz {\"k\":\"MUTE\"}")
        e.stuknij("Louder")
        e.czekajNa("/api/klawisz {\"k\":\"VOLUMEUP\"}")
        e.stuknij("Netflix")
        e.czekajNa("/api/apka {\"id\":\"netflix\"}")
        // Krótkie stuknięcie w „Wyłącz” tylko podpowiada; przytrzymanie 0,8 s wyłącza.
        e.stuknij("Power off")
        assertTrue(e.az { Sterowanie.dymek == "Hold to turn off" })
        assertTrue(odebrala("POWER").isEmpty())
        e.przytrzymaj("Power off", 1200)
        e.czekajNa("/api/klawisz {\"k\":\"POWER\"}")
        assertEquals(1, odebrala("POWER").size)
    }
}

/** Ustawienia → TV → „Suwak głośności”; suwak w dół 3 kroki to 3× ciszej, w górę 2 — 2× głośniej. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvSuwakTest : TvNaTescie() {
    @Test fun suwakGlosnosciKrokami() {
        val e = sparuj(start(zalogowanaGlowna(agent)))
        e.stuknij("Settings")
        e.przelacznikPo("Volume slider")
        assertTrue(Tv.glosSuwak)
        Tv.wlacz() // zakładka / czip „TV” pilota
        e.czekaj(500)
        // Suwak przy lewej krawędzi pola: 10 dp odstępu kolumny, 10 dp jego odsunięcia, 40 dp szerokości.
        val x = 40 * e.dp
        val y = e.akt.window.decorView.height * 0.45f
        e.gest(listOf(x to y), listOf(x to y + 80 * e.dp), ms = 400)
        assertTrue(e.az { odebrala("VOLUMEDOWN").size == 3 })
        e.gest(listOf(x to y), listOf(x to y - 50 * e.dp), ms = 400)
        assertTrue(e.az { odebrala("VOLUMEUP").size == 2 })
        assertEquals(3, odebrala("VOLUMEDOWN").size)
    }
}

/** Telewizor LG: dwa palce na padzie przewijają (ramka type:scroll w gnieździe wskaźnika). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvLgPrzewijanieTest : TvNaTescie() {
    @Test fun dwaPalceNaPadziePrzewijajaLg() {
        val e = ustawieniaTv()
        polaczLg(e)
        assertEquals("palce", Tv.lgPrzew)
        val w = e.akt.window.decorView
        val x = w.width / 2f
        val y = w.height / 2f
        e.gest(listOf(x - 40 * e.dp to y, x + 40 * e.dp to y), listOf(x - 40 * e.dp to y + 120 * e.dp, x + 40 * e.dp to y + 120 * e.dp), ms = 400)
        assertTrue(e.az { lgDostal("wskaźnik type:scroll").isNotEmpty() })
        // Palce w dół: strona jedzie w górę (ujemne kroki).
        assertTrue(lgDostal("wskaźnik type:scroll").all { it.contains("dy:-") })
    }
}

/**
 * „WWW na TV” z przycisku pilota. Przeglądarka pyta przystawkę o port obrazu i nadaje jej po UDP;
 * adres z paska idzie do strony (zły adres: „Bad address”), pad steruje dotykiem strony; gdy strona gra,
 * appka pyta o dźwięk, a po zgodzie Androida dźwięk też idzie do przystawki. Koder i przechwytywanie
 * dźwięku telefonu to cienie niżej (Robolectric ich nie ma).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [KoderZPowierzchnia::class, AudioZPolityka::class])
class PrzegladarkaTvTest : TvNaTescie() {
    @Test fun stronaIDzwiekIdaNaPrzystawke() {
        val e = sparuj(start(zalogowanaGlowna(agent)))
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        Sterowanie.wykonaj(pl.fendavia.lacze.Slot(listOf("@przegladarkaTv")), "mysz")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(PrzegladarkaTv::class.java.name, i.component?.className)
        val k = org.robolectric.Robolectric.buildActivity(PrzegladarkaTv::class.java, i).setup()
        val p = Ekran(k.get())
        e.czekajNa("/api/obraz {\"start\":true}")
        assertTrue(p.az { k.get().nad != null })
        e.czekajNa("witaj, żeton zgodny")
        e.czekajNa("UDP 'C'")
        // Pasek adresu: wpis i „Idź” z klawiatury; strona się wczytuje, pasek pokazuje jej adres.
        val web = shadowOf(k.get().nad!!.web!!)
        fun wpisz(t: String) {
            fun pole() = p.wezlyOkien().first { it.config.contains(SemanticsActions.SetText) }
            pole().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(t)); p.czekaj()
            pole().config[SemanticsActions.OnImeAction].action!!.invoke(); p.czekaj()
        }
        web.performSuccessfulPageLoadClientCallbacks()
        wpisz("onet.pl")
        assertEquals("https://onet.pl", web.lastLoadedUrl)
        assertTrue(p.az { p.wezlyOkien().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "https://onet.pl" } })
        wpisz("żółw.pl")
        assertEquals("https://xn--w-uga1v8h.pl", web.lastLoadedUrl)
        wpisz("kot")
        assertEquals("https://www.google.com/search?q=kot", web.lastLoadedUrl)
        wpisz("ftp://plik.pl")
        assertEquals("Bad address", Sterowanie.dymek)
        assertEquals("https://www.google.com/search?q=kot", web.lastLoadedUrl)
        // Pad: ruch palca przesuwa kursor na stronie, stuknięcie to dotyk strony w miejscu kursora.
        val dotyki = mutableListOf<Pair<Int, Float>>()
        k.get().nad!!.web!!.setOnTouchListener { _, ev -> dotyki += ev.actionMasked to ev.x; false }
        val x = k.get().window.decorView.width / 2f
        val y = k.get().window.decorView.height / 2f
        p.przeciagnij(x, y, x + 200, y + 80)
        p.dotknij(MotionEvent.ACTION_DOWN, x, y); p.czekaj(40); p.dotknij(MotionEvent.ACTION_UP, x, y)
        assertTrue(p.az { dotyki.map { it.first } == listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP) })
        assertTrue("dotyk w ${dotyki[0].second}", dotyki[0].second > 960f)
        // Strona gra: pytanie o dźwięk → „Dalej” → zgoda Androida → usługa dźwięku → pakiety 'A' na przystawce.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, od: Int, ile: Int, blok: Boolean): Int { Thread.sleep(5); return ile }
        } }
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        assertTrue(p.az { p.widacWOknie("Play sound on the TV?") })
        p.stuknijWOknie("Continue")
        val zgoda = shadowOf(k.get()).nextStartedActivityForResult
        assertEquals(app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component, zgoda.intent.component)
        val dane = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, ZgodaProjekcji()) })
        shadowOf(k.get()).receiveResult(zgoda.intent, Activity.RESULT_OK, dane)
        p.czekaj()
        val s = shadowOf(app).nextStartedService
        assertEquals(DzwiekTv::class.java.name, s.component?.className)
        val usluga = org.robolectric.Robolectric.buildService(DzwiekTv::class.java, s).create().startCommand(0, 1)
        assertTrue(p.az { DzwiekTv.dziala })
        assertTrue(p.az { odebrala("UDP 'A'").isNotEmpty() })
        k.pause().stop().destroy()
        usluga.destroy()
        ShadowAudioRecord.clearSource()
        assertFalse(Tv.przegladarka)
    }
}

/** Token z okna zgody Androida na „udostępnianie”: projekcja, która może brać dźwięk (bez obrazu). */
@Suppress("DEPRECATION")
class ZgodaProjekcji : IMediaProjection.Stub() {
    override fun canProjectAudio() = true
    override fun canProjectVideo() = false
    override fun canProjectSecureVideo() = false
    override fun isValid() = true
    override fun applyVirtualDisplayFlags(f: Int) = f
    override fun getTaskId() = -1
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun start(c: IMediaProjectionCallback?) {}
    override fun stop() {}
    override fun registerCallback(c: IMediaProjectionCallback?) {}
    override fun unregisterCallback(c: IMediaProjectionCallback?) {}
    override fun setLaunchCookie(c: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(t: Int) {}
    override fun notifyVirtualDisplayCreated(id: Int) {}
}
