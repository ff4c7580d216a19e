/*
 * Flips DymekPola.rozwiniete on every pointer release, after Sterowanie.wibruj(10L), consuming all
 * changes; the loop ends only by cancellation.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.obsluzPastylke() {
    while (true) {
        for (change in awaitPointerEvent().changes) {
            if (!change.pressed && change.previousPressed) {
                Sterowanie.wibruj(10L)
                DymekPola.rozwiniete = !DymekPola.rozwiniete
            }
            change.consume()
        }
    }
}
