/*
 * Builds a drag handler that moves one layout place under the finger. When a drag starts, the
 * place's current position is looked up from the editor and its pending changes and stored in
 * palec. Each drag step shifts that position, passes it through UkladFps.wEkranie and stores it
 * back. Ending or cancelling the drag clears palec, and only a normal end triggers haptic
 * feedback.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import pl.fendavia.lacze.UkladFps
import pl.fendavia.lacze.UkladFps.Miejsce
import pl.fendavia.lacze.UkladFps.Zmiana

private fun ustawFpsDragHandler(
    miejsce: Miejsce,
    edytor: EdytorFps,
    zmiany: MutableState<Map<String, Zmiana>>,
    palec: MutableState<Miejsce?>,
    wolne: MutableState<Boolean>,
    szer: Float,
    wys: Float,
    zwykle: Map<String, Miejsce>,
): PointerInputEventHandler = PointerInputEventHandler {
    val rola = miejsce.rola
    detectDragGestures(
        onDragStart = {
            val start = miejsce(edytor, zmiany, rola)
            palec.value = start
            wolne.value = true
        },
        onDragEnd = {
            palec.value = null
            KontrolerFps.Haptyka.przycisk()
        },
        onDragCancel = {
            palec.value = null
        },
    ) { change, drag ->
        change.consume()
        // Moves that arrive while palec is null are dropped, for example after a cancel.
        val m0 = palec.value ?: return@detectDragGestures
        // Drag offset is in pixels; layout positions are kept in dp.
        val mW = m0.copy(
            x = m0.x + drag.x.toDp().value,
            y = m0.y + drag.y.toDp().value,
        )
        // The next step starts from this adjusted value, so each delta adds to the adjusted
        // position rather than the raw one.
        val m1 = UkladFps.wEkranie(mW, szer, wys)
        palec.value = m1
        // wolne takes whatever wstaw returns for the new position.
        wolne.value = wstaw(szer, wys, zwykle, edytor, zmiany, m1)
    }
}

/** Bieżące miejsce roli [r] z układu edytora po zmianach [zmiany]. */
private fun miejsce(e: EdytorFps, zmiany: MutableState<Map<String, Zmiana>>, r: String): Miejsce =
    e.moje(zmiany.value).first { it.rola == r }

/**
 * Zapisuje miejsce jako zmianę względem ekranu [szer]×[wys] i wzorca [zwykle], jak wstaw w
 * UstawianieFps; false, gdy miejsce nie jest wolne.
 */
private fun wstaw(
    szer: Float, wys: Float, zwykle: Map<String, Miejsce>, e: EdytorFps,
    zmiany: MutableState<Map<String, Zmiana>>, nowe: Miejsce,
): Boolean {
    val n = UkladFps.wEkranie(nowe, szer, wys)
    if (!UkladFps.wolne(n, e.moje(zmiany.value))) return false
    zmiany.value = zmiany.value + (n.rola to Zmiana(n.x / szer, n.y / wys, n.sr / zwykle.getValue(n.rola).sr, n.krycie, n.ukryty))
    return true
}
