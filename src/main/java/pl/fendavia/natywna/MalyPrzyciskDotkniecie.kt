/*
 * Endless pointer loop for a small button: it mirrors the press state into a shared flag and fires
 * the click on a release inside the element, consuming every change so nothing else reacts.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.malyPrzyciskDotkniecie(wcisniety: MutableState<Boolean>, klikTeraz: State<() -> Unit>) {
    while (true) {
        val zdarzenie = this.awaitPointerEvent(PointerEventPass.Main)
        for (change in zdarzenie.changes) {
            if (change.pressed && !change.previousPressed) wcisniety.value = true
            if (!change.pressed && change.previousPressed) {
                wcisniety.value = false
                // klik tylko, gdy puszczenie nastąpiło nad elementem
                val changedToUp: Boolean = change.position.x in 0f..size.width.toFloat() && change.position.y in 0f..size.height.toFloat()
                if (changedToUp) {
                    Sterowanie.wibruj(10)
                    // Reading value at click time invokes the newest lambda, not one captured when
                    // the loop started.
                    klikTeraz.value.invoke()
                }
            }
            change.consume()
        }
    }
}
