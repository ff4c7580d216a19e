/*
 * Counts quick taps. Seven taps, each within a second of the last, set Startowy.bobr and restart
 * the count.
 */
package pl.fendavia.natywna

import android.os.SystemClock

internal object StukWersji {
    const val ILE = 7
    var ostatnie = 0L
    var ile = 0

    fun stuk() {
        val t = SystemClock.uptimeMillis()
        ile = if (t - ostatnie > 1000) 1 else ile + 1
        ostatnie = t
        Sterowanie.wibruj(10)
        val brakuje = ILE - ile
        if (brakuje <= 0) {
            ile = 0
            Startowy.bobr = true
        } else if (brakuje <= 3) {
            Sterowanie.pokaz(
                if (brakuje == 1) tr("Jeszcze 1 stuknięcie…", "1 more tap…")
                else tr("Jeszcze $brakuje stuknięcia…", "$brakuje more taps…")
            )
        }
    }
}
