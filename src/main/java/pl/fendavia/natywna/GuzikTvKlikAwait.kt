/*
 * Runs forever in a pointer-input block: any new press sets the pressed flag, and any release
 * clears it and fires one click if it lands in bounds.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Własna pętla pointera: klik tylko wtedy, gdy palec zostanie puszczony
// wewnątrz obszaru guzika. `consume()` zjada każdą zmianę, żeby elementy
// pod spodem nie dostały tego samego dotyku.
internal suspend fun AwaitPointerEventScope.awaitGuzikTvKlik(
    klik: () -> Unit,
    wcisniety: MutableState<Boolean>
) {
    while (true) {
        val ev = awaitPointerEvent()
        ev.changes.forEach { ch ->
            if (ch.pressed && !ch.previousPressed) wcisniety.value = true
            if (!ch.pressed && ch.previousPressed) {
                wcisniety.value = false
                // size is the element's own pixel bounds, and both edges count as inside. For
                // example, a release at x = -1 is outside, and one at x = width is inside.
                val rozmiar = size
                val p = ch.position
                if (p.x in 0f..rozmiar.width.toFloat() && p.y in 0f..rozmiar.height.toFloat()) klik()
            }
            ch.consume()
        }
    }
}
