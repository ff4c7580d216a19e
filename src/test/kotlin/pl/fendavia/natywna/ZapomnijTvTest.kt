/*
 * Pairs a TV from a scanned code, then forgets it under Settings → Manual connection with two
 * taps. The test passes once the TV receives POST /api/zapomnij, pairing is needed again and the
 * forget row is gone.
 */
package pl.fendavia.natywna

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Ustawienia → Łączenie ręczne → „Zapomnij Mi Boxa” (dwa stuknięcia). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TvZapomnijTest : TvNaTescie() {
    @Test fun zapomnijPrzystawkeKazeParowacOdNowa() {
        val e = start(zalogowanaGlowna(agent))
        // last() picks the most recent code line; for a line like "kod na ekranie: 042917   QR: …"
        // this yields "042917".
        val kod = skrzynka.linie.last { it.contains("kod na ekranie") }.substringAfter(": ").take(6)
        tvZeSkanu("http://${adres}:8767/#kod=$kod")
        e.widzi("Connect to the Mi Box?")
        e.stuknijWOknie("Yes, connect")
        assertTrue(e.az { Tv.tryb })
        e.stuknij("Settings")
        e.stuknij("Manual connection")
        e.stuknij("Forget Mi Box ${adres}")
        e.stuknij("Sure?")
        assertTrue(e.az { odebrala("POST /api/zapomnij").isNotEmpty() })
        assertTrue(Tv.trzebaParowac())
        assertFalse(e.widac("Forget Mi Box"))
    }
}
