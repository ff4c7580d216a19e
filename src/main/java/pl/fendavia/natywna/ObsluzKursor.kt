/*
 * The loop never returns; it stops only when the enclosing pointerInput coroutine is cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Połyka wszystkie zdarzenia dotyku, nic więcej nie robi. */
suspend fun AwaitPointerEventScope.obsluzKursor() {
    while (true) {
        for (change in awaitPointerEvent().changes) {
            change.consume()
        }
    }
}
