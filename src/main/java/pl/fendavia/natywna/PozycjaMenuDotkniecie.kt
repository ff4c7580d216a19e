/*
 * Endless pointer loop for a menu item, with the same logic as malyPrzyciskDotkniecie: press state
 * goes into the shared flag, a release inside the item fires the click, and every change is
 * consumed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.pozycjaMenuDotkniecie(wcisniety: MutableState<Boolean>, klikTeraz: State<() -> Unit>) {
    while (true) {
        val zdarzenie = this.awaitPointerEvent(PointerEventPass.Main)
        for (change in zdarzenie.changes) {
            // Only the transition from up to down sets the flag; moves while already pressed do
            // not.
            if (change.pressed && !change.previousPressed) wcisniety.value = true
            if (!change.pressed && change.previousPressed) {
                wcisniety.value = false
                // klik tylko, gdy puszczenie nastąpiło nad elementem
                val changedToUp: Boolean = change.position.x in 0f..size.width.toFloat() && change.position.y in 0f..size.height.toFloat()
                if (changedToUp) {
                    Sterowanie.wibruj(10)
                    klikTeraz.value.invoke()
                }
            }
            change.consume()
        }
    }
}
