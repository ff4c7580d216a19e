/*
 * Joystick gesture for a single finger: each position is clamped around the zone centre, stored in
 * dx and dy, and turned into a direction; release resets all of it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlin.math.hypot

import pl.fendavia.lacze.BombKanal

/** Gest gałki: dotyk i przeciąganie wychylają gałkę (najwyżej o 0.62 promienia)
 *  i zgłaszają kierunek; puszczenie zeruje wychylenie i kierunek. */
internal suspend fun AwaitPointerEventScope.awaitGalka(
    kierunek: (Int) -> Unit,
    wcis: MutableState<Boolean>,
    sx: Float, sy: Float, r: Float,        // środek strefy + promień
    dx: MutableFloatState, dy: MutableFloatState,
) {
    val wcisnieto = awaitFirstDown()
    wcisnieto.consume()
    wcis.value = true
    fun ustaw(x: Float, y: Float) {
        val ox = x - sx; val oy = y - sy
        val dl = hypot(ox, oy); val limit = r * 0.62f
        // Offsets beyond the limit are scaled back onto the limit circle; e.g. r=100 gives limit
        // 62, so a drag to (124, 0) becomes (62, 0).
        val (px, py) = if (dl > limit) limit / dl * ox to limit / dl * oy else ox to oy
        dx.value = px; dy.value = py
        kierunek(BombKanal.kierunek(px, py, r * 0.18f))
    }
    ustaw(wcisnieto.position.x, wcisnieto.position.y)
    do {
        val ev = awaitPointerEvent()
        val pc = ev.changes.firstOrNull { it.id == wcisnieto.id }
        // Only the first finger's id is followed; if it lifts or is missing from the event, the
        // gesture ends even while other fingers stay down.
        if (pc == null || !pc.pressed) { pc?.consume(); break }
        pc.consume(); ustaw(pc.position.x, pc.position.y)
    } while (true)
    wcis.value = false; dx.value = 0f; dy.value = 0f
    kierunek(0)
}
