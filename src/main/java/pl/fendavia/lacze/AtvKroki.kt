/*
 * Accumulates touchpad deltas in x, y and scrollAcc between calls. Each call returns at most one
 * direction from motion plus one from scrolling, so ruch must be fed in time order with a
 * non-decreasing teraz.
 */
package pl.fendavia.lacze

/** Zamienia ruchy touchpada na kroki D-pada. Ruch jest sumowany, aż przekroczy [KROK]
 *  w dominującej osi; przewijanie jest sumowane osobno do [KROK_PRZEW]. */
class AtvKroki {
    private var x = 0
    private var y = 0
    private var scrollAcc = 0
    /**
     * This starts far in the past, so the first call always counts as a new gesture without teraz
     * - lastMs overflowing.
     */
    private var lastMs = Long.MIN_VALUE / 2

    fun ruch(dx: Int, dy: Int, przew: Int, teraz: Long): List<String> {
        // po pauzie resztki poprzedniego gestu są zerowane
        if (teraz - lastMs > CISZA_MS) { x = 0; y = 0; scrollAcc = 0 }
        lastMs = teraz
        x += dx; y += dy; scrollAcc += przew
        val wynik = ArrayList<String>(2)
        val m = maxOf(kotlin.math.abs(x), kotlin.math.abs(y))
        if (m >= KROK) {
            // Ties go to the vertical axis, so x=70, y=-70 gives up.
            wynik += if (kotlin.math.abs(x) > kotlin.math.abs(y)) if (x > 0) "right" else "left"
            else if (y > 0) "down" else "up"
            x = 0; y = 0
        }
        if (kotlin.math.abs(scrollAcc) >= KROK_PRZEW) {
            wynik += if (scrollAcc > 0) "down" else "up"
            scrollAcc = 0
        }
        return wynik
    }

    companion object {
        const val KROK = 70
        const val KROK_PRZEW = 90
        /** Pauza w ms, po której ruch liczy się jako nowy gest. */
        const val CISZA_MS = 350L
    }
}
