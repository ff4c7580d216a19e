/*
 * Consumes every pointer change and, on each release, calls Sterowanie.wibruj(10) and then
 * Wybor.otworz with null and zsPlus, wherever the finger is lifted.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.przyciskiKomorkaPlus(
    zsPlus: Zestaw?
) {
    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            if (!change.pressed && change.previousPressed) {
                Sterowanie.wibruj(10)
                Wybor.otworz(null, zsPlus)
            }
            change.consume()
        }
    }
}
