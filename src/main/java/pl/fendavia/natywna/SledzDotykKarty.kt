/*
 * Reads pointer events in an endless loop and consumes only the down transition of each change,
 * leaving moves and releases unconsumed.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.sledzDotykKarty() {
    // The loop never returns and ends only when the pointer-input coroutine is cancelled.
    while (true) {
        val zdarzenie = awaitPointerEvent()
        zdarzenie.changes.forEach { zmiana ->
            // konsumujemy tylko samo wcisniecie, reszta zmian idzie dalej
            if (zmiana.pressed && !zmiana.previousPressed) {
                zmiana.consume()
            }
        }
    }
}
