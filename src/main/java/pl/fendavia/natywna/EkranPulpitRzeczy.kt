/*
 * A mutable holder shared by the surface callbacks and session helpers, so they all act on one
 * session, decoder and set of frame counters.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import pl.fendavia.lacze.PulpitSesja

internal class EkranPulpitRzeczy {
    var sesja: PulpitSesja? = null; var dekoder: Dekoder? = null; var kur: Strzalka? = null
    var scena: FrameLayout? = null; var sv: View? = null
    var bazaW = 0; var bazaH = 0; var kl: Int = 0
    /**
     * obrazW and obrazH stay at 1920×1080 until overwritten; obszar always holds four doubles.
     */
    var obrazW = 1920; var obrazH = 1080; var obszar = DoubleArray(4); val opoz = ArrayList<Int>()
    // Liczba klatek, które doszły do TextureView; odczytywana także z innych wątków.
    @Volatile var naEkranie = 0
    /**
     * Set when the object is constructed, not when a session starts.
     */
    var pomiarOd: Long = SystemClock.uptimeMillis()
}
