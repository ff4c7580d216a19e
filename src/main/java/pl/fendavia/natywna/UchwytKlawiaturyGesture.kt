/*
 * Watches the first pointer and calls the callback held in otworzS, with a vibration, at most once
 * per gesture: either as soon as it swipes up past 18 dp, or on release as a tap.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

class UchwytKlawiaturyGesture(
    private val otworzS: State<() -> Unit>,
) {
    suspend fun AwaitPointerEventScope.gesture() {
        val wcisniecie = awaitFirstDown(requireUnconsumed = false)
        wcisniecie.consume()
        var wybrano = false
        val prog = 18.dp.toPx()

        var zdarzenie = awaitPointerEvent()
        while (true) {
            val w = zdarzenie.changes.firstOrNull { it.id == wcisniecie.id } ?: break
            w.consume()
            // This is positive when the finger moves down, so the upward test negates it: with
            // prog at 18 dp, a 19 dp upward move fires.
            val wDol = (w.position - wcisniecie.position).y
            // przeciąganie w górę z uchwytu otwiera klawiaturę
            if (!wybrano && -wDol > prog) {
                Sterowanie.wibruj(10L)
                otworzS.value.invoke()
                wybrano = true
            }
            if (w.pressed) {
                zdarzenie = awaitPointerEvent()
            } else {
                // A release opens only if no swipe already fired and the end point lies within 18
                // dp of the start, so a drag that strays and returns still counts.
                if (!wybrano && (w.position - wcisniecie.position).getDistance() < prog) {
                    Sterowanie.wibruj(10L)
                    otworzS.value.invoke()
                }
                break
            }
        }
    }
}
