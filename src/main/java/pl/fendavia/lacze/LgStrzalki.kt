/*
 * Accumulates dy and returns whole multiples of krok, at most 3 either way. A change of direction
 * drops the leftover, and any excess is cut to krok - 1, so krok 30 with dy 200 returns 3 and
 * keeps 29.
 */
package pl.fendavia.lacze

import kotlin.math.abs

class LgStrzalki(private val krok: Int = 30) {
    private var reszta: Int = 0

    /** Zwraca dodatnie albo ujemne dyskretne kliknięcia, najwyżej 3 naraz. */
    fun kroki(dy: Int): Int {
        if (dy == 0) return 0
        if ((dy > 0) != (reszta >= 0) && reszta != 0) reszta = 0
        reszta += dy

        val ile = (reszta / krok).coerceIn(-3, 3)
        reszta -= ile * krok
        if (abs(reszta) >= krok) reszta = reszta.sign * (krok - 1)
        return ile
    }

    private val Int.sign: Int
        get() = when {
            this > 0 -> 1
            this < 0 -> -1
            else -> 0
        }
}
