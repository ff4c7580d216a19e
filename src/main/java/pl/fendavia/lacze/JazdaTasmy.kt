/*
 * Turns finger movement along a strip into a fractional position, pole, whose rounded value is the
 * selected slot. start must be called first: it resets the state and sets the timestamp. After
 * that, ruch handles each move, dryf adds movement that does not come from the finger, and postoj
 * is polled while the finger rests. In mode "3", movement is saved in zapas and turned into whole
 * steps of calosc by krokiZZapasu. Other modes keep a smoothed speed and divide movement by a step
 * size that TasmaPastylki.krokRozpedu derives from it.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.roundToInt

// Ruch palcem po taśmie. Wersja "3" zbiera przesunięcie w zapas i przeskakuje
// o całe pola co 12 jednostek; pozostałe wersje przesuwają pole płynnie z rozpędem.
class JazdaTasmy(wersja: String?) {
    /**
     * Every mode check compares against this value as returned by TasmaPastylki.znana, not against
     * the constructor argument.
     */
    val wersja = TasmaPastylki.znana(wersja)

    private var czas = 0L
    private var szybkosc = 0f
    var pole = 0f
        private set
    private var zapas = 0f
    private var calosc = 0

    // Po ponad 250 ms bez ruchu zapas przepada, a pole wraca na całe.
    fun postoj(czasMs: Long): Boolean {
        // Only mode "3" with saved movement reacts. A true result signals that pole has just
        // snapped to a whole slot.
        if (wersja != "3" || zapas == 0f || czasMs - czas <= TasmaPastylki.S_POSTOJ_MS) return false
        zapas = 0f
        pole = calosc.toFloat()
        return true
    }

    val wybrane: Int get() = pole.roundToInt()

    fun start(odPola: Float, czasMs: Long) {
        czas = czasMs
        szybkosc = 0f
        zapas = 0f
        calosc = odPola.roundToInt()
        pole = if (wersja == "3") calosc.toFloat() else odPola
    }

    // Zwraca bieżące ułamkowe pole.
    fun ruch(dxDp: Float, czasMs: Long, ostatnie: Int): Float {
        val n = ostatnie.coerceAtLeast(0)
        // Elapsed time is clamped to 1..100 ms, so a repeated timestamp cannot divide by zero and
        // a long pause cannot push the speed toward zero.
        val dt = (czasMs - czas).coerceIn(1L, 100L).toFloat()
        // This is computed before czas is overwritten. A gap of more than 250 ms drops the saved
        // movement or the speed, so the next move starts fresh.
        val zatrzymanie = czasMs - czas > TasmaPastylki.S_POSTOJ_MS
        czas = czasMs
        if (wersja == "3") {
            if (zatrzymanie) zapas = 0f
            zapas += dxDp
            krokiZZapasu(n)
        } else {
            if (zatrzymanie) szybkosc = 0f
            // The new speed is half the old speed plus half the current rate. Example: an old
            // speed of 0.4 and 6 dp over 10 ms (0.6) give 0.5.
            if (dxDp != 0f) szybkosc = szybkosc * 0.5f + (abs(dxDp) / dt) * 0.5f
            // The result is clamped to 0..n, where n is ostatnie floored at 0.
            pole = (pole + dxDp / TasmaPastylki.krokRozpedu(szybkosc)).coerceIn(0f, n.toFloat())
        }
        return pole
    }

    // Przesunięcie o podaną liczbę pól bez ruchu palca.
    fun dryf(ilePol: Float, ostatnie: Int): Float {
        val n = ostatnie.coerceAtLeast(0)
        if (wersja == "3") {
            // One slot of drift adds 12 units to zapas, the same amount krokiZZapasu needs for one
            // step.
            zapas += ilePol * TasmaPastylki.S_KROK
            krokiZZapasu(n)
        } else {
            pole = (pole + ilePol).coerceIn(0f, n.toFloat())
        }
        return pole
    }

    private fun krokiZZapasu(n: Int) {
        // calosc is clamped first in case the last slot index is now lower than when calosc was
        // set.
        calosc = calosc.coerceIn(0, n)
        // Example: zapas 30 at calosc 2 with n 5 gives two steps to 4, leaving 6, so pole = 4 +
        // 0.5 × 0.3 = 4.15.
        while (zapas >= TasmaPastylki.S_KROK && calosc < n) {
            calosc++
            zapas -= TasmaPastylki.S_KROK
        }
        while (zapas <= -TasmaPastylki.S_KROK && calosc > 0) {
            calosc--
            zapas += TasmaPastylki.S_KROK
        }
        // At either end, movement pushing further outward is dropped, so a reversal takes effect
        // at once instead of first using up that movement.
        if (calosc >= n && zapas > 0) zapas = 0f
        if (calosc <= 0 && zapas < 0) zapas = 0f
        // Niepełny zapas lekko odsuwa pole od całego, najwyżej o 0.3.
        pole = calosc + (zapas / TasmaPastylki.S_KROK).coerceIn(-1f, 1f) * TasmaPastylki.S_WYCHYL
    }
}
