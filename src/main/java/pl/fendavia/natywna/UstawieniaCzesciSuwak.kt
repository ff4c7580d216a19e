/*
 * Builds the slider's pointer handler. Each gesture maps the finger's x across the track to a
 * value from od to od + dl, snapping it when kroki > 0. The value goes to ustawTeraz while the
 * finger moves, and koniecTeraz runs when the finger lifts. Both callbacks are read from State at
 * call time, so the latest lambdas are the ones called.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp

private fun suwakPointerHandler(
    wlaczony: Boolean,
    kroki: Int,
    od: Float,
    dl: Float,
    ustawTeraz: State<(Float) -> Unit>,
    koniecTeraz: State<() -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    if (!wlaczony) return@PointerInputEventHandler
    val polTor = SUWAK_TOR.toPx() / 2f
    val lewyMargines = 4.dp.toPx()
    val prawyMargines = 10.dp.toPx()
    // Maps the finger's x position to a value, snapping to steps when kroki > 0.
    fun zPalca(x: Float) {
        // Half the track is trimmed from each end, so f reaches 0 and 1 at the track's centres.
        // coerceAtLeast(1f) prevents division by zero or by a negative width on very narrow
        // sliders.
        var f = ((x - polTor) / (size.width - 2f * polTor).coerceAtLeast(1f))
            .coerceIn(0f, 1f)
        if (kroki > 0) {
            val podzial = kroki + 1f
            // For example, kroki = 3 gives podzial = 4, so f = 0.6 rounds to 2/4 = 0.5, and the
            // possible values are 0, 0.25, 0.5, 0.75 and 1.
            f = kotlin.math.round(f * podzial) / podzial
        }
        ustawTeraz.value(od + f * dl)
    }
    awaitEachGesture {
        val dw = awaitFirstDown(requireUnconsumed = false)
        val palec = dw.id
        // A press in a margin is not consumed: the whole gesture then changes nothing and skips
        // koniecTeraz.
        val reagujemy = dw.position.x >= lewyMargines &&
            dw.position.x <= size.width - prawyMargines
        if (reagujemy) {
            dw.consume()
            zPalca(dw.position.x)
        }
        while (true) {
            val ev = awaitPointerEvent()
            // Falls back to any pressed pointer when the original finger no longer appears.
            val c = ev.changes.firstOrNull { it.id == palec }
                   ?: ev.changes.firstOrNull { it.pressed }
            if (c == null || !c.pressed) break
            if (reagujemy) { c.consume(); zPalca(c.position.x) }
        }
        if (reagujemy) koniecTeraz.value()
    }
}
