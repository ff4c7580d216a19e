/*
 * Reorders a bottom-menu tile by vertical drag. MenuDolne.przesun computes a new order from
 * Opcje.menuWybrane, and that order is saved only when it differs from the current one. The offset
 * in przes moves the tile under the finger, and ciagnie marks the drag while it lasts.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import pl.fendavia.lacze.MenuDolne

/** Przeciąganie w górę/w dół przesuwa kafel menu krok po kroku; wibracja tylko gdy menu
 *  naprawdę się zmieniło. */
internal class UchwytPrzeciaganiaMenu(
    private val aktywny: Boolean,
    private val wysWiersza: Dp,
    private val ciagnie: MutableState<Boolean>,
    private val przes: MutableFloatState,
    private val id: String
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!aktywny) return
        // Converted once per gesture scope; the 0.6 threshold is taken from this pixel height.
        val px = wysWiersza.toPx()
        detectVerticalDragGestures(
            onDragStart = { ciagnie.value = true; Sterowanie.wibruj(10) },
            onDragEnd = {
                ciagnie.value = false
                przes.floatValue = 0f
            },
            onDragCancel = {
                ciagnie.value = false
                przes.floatValue = 0f
            },
            onVerticalDrag = { zmiana, dy ->
                zmiana.consume()
                przes.floatValue = przes.floatValue + dy
                val abs = kotlin.math.abs(przes.floatValue)
                if (abs > px * 0.6f) {
                    val kier = if (przes.floatValue > 0) 1 else -1
                    val przed = Opcje.menuWybrane()
                    val po = MenuDolne.przesun(przed, id, kier)
                    // Comparing against the previous order is the only test that a move happened.
                    // Saving, shifting the offset and calling wibruj all depend on it.
                    if (po != przed) {
                        Opcje.zapiszMenu(po)
                        // This keeps the finger over the moved tile. With px 56 and an offset of
                        // -40, kier is -1 and the offset becomes 16.
                        przes.floatValue = przes.floatValue - kier * px
                        Sterowanie.wibruj(8)
                    } else {
                        // brzeg listy — opór
                        przes.floatValue = przes.floatValue.coerceIn(-px * 0.6f, px * 0.6f)
                    }
                }
            })
    }
}
