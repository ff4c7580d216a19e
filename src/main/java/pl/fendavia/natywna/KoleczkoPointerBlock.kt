/*
 * Builds a pointer loop that treats every finger release after a press as a click on the lambda
 * held in klikTeraz, and consumes every change.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Puszczenie palca po wciśnięciu = klik (z krótką wibracją). Wszystkie zdarzenia
 * są zużywane. klikTeraz to State z bieżącą lambdą klika, więc handler zawsze
 * wywołuje najnowszą wersję.
 */
internal fun koleczkoPointerBlock(
    klikTeraz: State<() -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { ev ->
            if (!ev.pressed && ev.previousPressed) {
                Sterowanie.wibruj(10)
                // The lambda is read from the State only at click time, so the caller can swap it
                // without restarting this loop.
                klikTeraz.value()
            }
            ev.consume()
        }
    }
}
