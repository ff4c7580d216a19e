/*
 * Calls klik each time a pointer is lifted inside this element's measured size, in pixels; lifts
 * outside the bounds are ignored, and no change is consumed.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.przyciskiChipKlik(
    klik: () -> Unit
) {
    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            // A release is a change that is up in this event but was down in the previous one.
            val puszczone = !change.pressed && change.previousPressed
            val wLabelu = change.position.x in 0f..size.width.toFloat() &&
                    change.position.y in 0f..size.height.toFloat()
            if (puszczone && wLabelu) klik()
        }
    }
}
