/*
 * Builds the same click loop as koleczkoPointerBlock. A release after a press vibrates and calls
 * the current klikTeraz lambda, and consuming every change keeps the pill's touches from reaching
 * anything else.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Klik na pastylce: puszczenie palca po wciśnięciu wibruje i wywołuje bieżącą
 * lambdę z klikTeraz. Wszystkie zdarzenia są zużywane.
 */
internal fun pastylkaKlikBlock(
    klikTeraz: State<() -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        awaitPointerEvent().changes.forEach { ch ->
            if (!ch.pressed && ch.previousPressed) {
                Sterowanie.wibruj(10)
                klikTeraz.value()
            }
            ch.consume()
        }
    }
}
