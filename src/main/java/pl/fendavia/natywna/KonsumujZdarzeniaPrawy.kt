/*
 * Swallows all pointer input for the element it is attached to, marking each change consumed.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Konsumuje wszystkie zdarzenia wskaźnika.
object KonsumujZdarzeniaPrawy : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        // The loop never exits by itself and stops only on cancellation.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
