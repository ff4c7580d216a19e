/*
 * Waits for the next pointer event in the Initial pass, so the caller sees it before child
 * handlers do.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

// Zdarzenie dla krawędzi odbierane w fazie Initial.
internal suspend fun AwaitPointerEventScope.krawedzieEv(): PointerEvent {
    return awaitPointerEvent(PointerEventPass.Initial)
}
