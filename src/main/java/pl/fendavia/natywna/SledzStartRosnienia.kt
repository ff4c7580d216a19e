/*
 * Reads pointer events endlessly and consumes every change. On each new press, it resets rosnieNa
 * to rosnieStart().
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.sledzStartRosnienia() {
    // Runs until the pointer-input coroutine is cancelled.
    while (true) {
        val zdarzenie = awaitPointerEvent()
        zdarzenie.changes.forEach { zmiana ->
            // poziom startowy ustawiamy tylko w chwili wcisniecia; kazda zmiane konsumujemy
            if (zmiana.pressed && !zmiana.previousPressed) {
                // Only the down transition resets the level, so drags keep it.
                rosnieNa = rosnieStart()
            }
            zmiana.consume()
        }
    }
}
