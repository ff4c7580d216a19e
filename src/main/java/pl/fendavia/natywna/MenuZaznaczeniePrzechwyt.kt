/*
 * Blocks pointer input over a menu area by consuming every change of every event, so elements
 * beneath never see it.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Pochłania wszystkie zdarzenia wskaźnika, by nie trafiły do elementów pod menu.
internal suspend fun AwaitPointerEventScope.menuZaznaczeniePrzechwyt() {
    // Never returns; it ends only when the surrounding pointer input coroutine is cancelled.
    while (true) {
        for (change in this.awaitPointerEvent(PointerEventPass.Main).changes) {
            change.consume()
        }
    }
}
