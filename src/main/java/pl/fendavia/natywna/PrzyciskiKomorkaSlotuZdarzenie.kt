/*
 * Suspends until the next pointer event and returns it as is, without consuming anything.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal suspend fun AwaitPointerEventScope.przyciskiKomorkaSlotuZdarzenie(): PointerEvent {
    return awaitPointerEvent()
}
