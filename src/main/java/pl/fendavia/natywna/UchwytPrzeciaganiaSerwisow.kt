/*
 * Turns a vertical drag on a service row into step-by-step reordering. The running offset in przes
 * drives the row's displacement and decides when MediaStan.przesun is called, while ciagnie marks
 * an active drag. Both are reset when the drag ends or is cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import pl.fendavia.lacze.UstawieniaLogika

/** Przeciąganie palcem w górę/w dół przesuwa serwis o krok do sąsiedniej zakładki + wibracja.
 *  Po przejściu przesunięcie jest odejmowane – palec łapie nowy środek. */
internal class UchwytPrzeciaganiaSerwisow(
    private val aktywny: Boolean,
    private val wysWiersza: Dp,
    private val ciagnie: MutableState<Boolean>,
    private val przes: MutableFloatState,
    private val ids: List<String>,
    private val id: String
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When inactive, the handler returns at once, so no gesture is detected and neither state
        // is ever touched.
        if (!aktywny) return
        // The move threshold is 0.6 of the row height in pixels: a 48 px row moves once the offset
        // exceeds 28.8 px.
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
                    val krokow = UstawieniaLogika.krokiDoSasiada(MediaStan.zakladki(), ids.toSet(), id, kier)
                    if (krokow != 0) {
                        // Each of the |krokow| steps is one MediaStan.przesun call in direction
                        // kier, so a krokow of -2 gives two calls.
                        repeat(kotlin.math.abs(krokow)) { MediaStan.przesun(id, kier) }
                        // Only one row height is subtracted whatever krokow is: with px 48, an
                        // offset of 30 becomes -18.
                        przes.floatValue = przes.floatValue - kier * px
                        Sterowanie.wibruj(8)
                    } else {
                        // With no neighbour, the offset is held at ±0.6 of a row, so the row stops
                        // at the edge while every further drag event asks krokiDoSasiada again.
                        przes.floatValue = przes.floatValue.coerceIn(-px * 0.6f, px * 0.6f)
                    }
                }
            })
    }
}
