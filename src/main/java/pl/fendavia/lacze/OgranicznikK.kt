/*
 * Limits call frequency against an injected clock, with wolno synchronized so that concurrent
 * callers never both pass.
 */
package pl.fendavia.lacze

/**
 * Ogranicznik częstotliwości: przepuszcza co najwyżej jedno wywołanie
 * na [coMs] milisekund według [zegar].
 */
class OgranicznikK(
    private val coMs: Long = ObrazPakiet.K_CO_MS,
    private val zegar: () -> Long,
) {
    private var ost = Long.MIN_VALUE / 2  // pierwsze „wolno" zawsze przechodzi

    /** true = wolno; false = za wcześnie od poprzedniego. */
    @Synchronized
    fun wolno(): Boolean {
        val t = zegar()
        // With coMs = 300, calls at 0, 250 and 300 ms return true, false and true; a rejected call
        // leaves ost unchanged.
        if (t - ost < coMs) return false
        ost = t
        return true
    }
}
