/*
 * Sends the key once on each new press. With repeating on, it sends again on a timer until that
 * same pointer lifts, and the pressed flag stays true for the whole hold.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Wciśnięcie wysyła klawisz od razu; przy `powtarzaj` pierwszy powtór po 400 ms,
// kolejne co 120 ms, dopóki ten sam palec jest wciśnięty.
internal suspend fun AwaitPointerEventScope.awaitKlawiszTv(
    klawisz: String,
    powtarzaj: Boolean,
    wcisniety: MutableState<Boolean>
) {
    while (true) {
        // Events with no new press, such as stray moves, are skipped. Only the first new press in
        // an event starts a hold.
        val dotyk = awaitPointerEvent().changes.firstOrNull { it.pressed && !it.previousPressed }
            ?: continue
        dotyk.consume()
        wcisniety.value = true
        Tv.klaw(klawisz)
        var nastepnyStrzal = dotyk.uptimeMillis + 400L
        while (true) {
            val zmiany = if (powtarzaj)
                // The wait is the time left until the next shot, at least 1 ms. An event that
                // arrives early leaves the deadline as it was. For example, a press at 1000 still
                // repeats at 1400, then every 120 ms. A null result means the timer fired.
                withTimeoutOrNull((nastepnyStrzal - SystemClock.uptimeMillis()).coerceAtLeast(1L)) { awaitPointerEvent() }
            else awaitPointerEvent()
            if (zmiany == null) {
                Tv.klaw(klawisz)
                nastepnyStrzal = SystemClock.uptimeMillis() + 120L
                continue
            }
            // If the tracked pointer is missing from the event, the hold also ends.
            val zmiana = zmiany.changes.firstOrNull { it.id == dotyk.id }
            if (zmiana != null) {
                zmiana.consume()
                if (zmiana.pressed) continue
            }
            break
        }
        wcisniety.value = false
    }
}
