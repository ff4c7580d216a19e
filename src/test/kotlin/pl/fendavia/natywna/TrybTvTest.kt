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

/** Zadanie 23: przesunięcie palca na padzie rusza kursorem przystawki, stuknięcie to klik. */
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

/** Zadanie 27: „Wyjdź” bez logowania wraca do wyboru. */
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

/** Zadanie 27: zalogowany: „Komputer” wraca do pada komputera, „Ustawienia” do ustawień telewizora. */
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

/** Zadanie 28: klawisze głośności telefonu w trybie TV idą do telewizora, nie do komputera. */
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

/** Zadania 23–25: przystawka, która zapomniała telefon (401), każe sparować od nowa. */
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
