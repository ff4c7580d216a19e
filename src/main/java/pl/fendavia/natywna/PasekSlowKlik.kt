/*
 * Loops forever, so it ends only when the enclosing pointer-input coroutine is cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Dotyk paska słów: wciśnięcie zgłasza nowy dotyk, puszczenie wibruje i wywołuje bieżącą akcję kliknięcia. */
suspend fun AwaitPointerEventScope.obsluzKlikPasku(klikTeraz: State<() -> Unit>) {
    while (true) {
        awaitPointerEvent().changes.forEach { it ->
            if (it.pressed && !it.previousPressed) KlawBober.nowyDotyk(null)
            if (!it.pressed && it.previousPressed) {
                Sterowanie.wibruj(8L); klikTeraz.value()
            }
            // Every change is consumed, whether pressed or released, so handlers further along see
            // it as handled.
            it.consume()
        }
    }
}
