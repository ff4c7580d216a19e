/*
 * Handles one press: wcisniety reports the pressed state, and a release inside the bounds runs
 * akcja.rob(), while holding for 450 ms calls DymekPola.naGore(akcja) and cancels the tap.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.obsluzDotyk(
    wcisniety: (Boolean) -> Unit,
    akcja: DymekPola.Akcja,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    first.consume()
    wcisniety(true)
    var w = true
    var uplynelo = false
    try {
        while (true) {
            // Dopóki nie minęło 450 ms od wciśnięcia, czekamy z limitem czasu.
            val change = if (uplynelo) {
                awaitPointerEvent()
            } else {
                // E.g. an event 300 ms after the down leaves 150 ms to wait; zero or less counts
                // as timed out.
                val pozostalo = 450L -
                    (SystemClock.uptimeMillis() - first.uptimeMillis)
                if (pozostalo <= 0) null else withTimeoutOrNull(pozostalo) { awaitPointerEvent() }
            }
            if (change == null) {
                uplynelo = true
                Sterowanie.wibruj(25)
                DymekPola.naGore(akcja)
                continue
            }
            // Wszystko konsumujemy.
            change.changes.forEach { it.consume() }
            // If the first pointer is absent from the event, the gesture ends.
            val realna = change.changes.firstOrNull { it.id == first.id } ?: break
            // Releasing outside the element's bounds leaves w false, so no tap fires.
            w = realna.position.x in 0f..size.width.toFloat() &&
                    realna.position.y in 0f..size.height.toFloat()
            if (!realna.pressed) break
        }
    } finally {
        // Runs even on cancellation, always clearing the pressed state.
        wcisniety(false)
    }
    if (!uplynelo && w) {
        Sterowanie.wibruj(10)
        akcja.rob()
    }
}
