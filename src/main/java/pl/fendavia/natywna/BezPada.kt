/*
 * Consumes only the down change of each new press, so the press counts as handled while later
 * moves and releases pass through unconsumed; the loop never ends on its own.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Zjada każde nowe wciśnięcie palca i nic poza tym nie robi. */
private object BezPada : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val zdarzenie = awaitPointerEvent()
                for (zmiana in zdarzenie.changes) {
                    // Other pointers and non-press changes are left untouched.
                    if (zmiana.pressed && !zmiana.previousPressed) zmiana.consume()
                }
            }
        }
    }
}
