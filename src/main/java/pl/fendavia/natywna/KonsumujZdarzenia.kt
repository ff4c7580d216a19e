/*
 * Consumes every pointer change, so other handlers only see changes already consumed.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Konsumuje wszystkie zdarzenia wskaźnika.
object KonsumujZdarzenia : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        // Ends only when the pointer input coroutine is cancelled.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
