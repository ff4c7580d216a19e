/*
 * Runs an endless gesture loop: each new press is tracked by pointer id until it lifts or
 * vanishes, whole steps of vertical offset become Tv.klaw volume keys, and the clamped offset is
 * mirrored into przes, which is reset to 0 after every gesture.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/** Gest suwaka głośności pilota TV: przeciąganie w pionie wysyła jeden krok
 *  głośności na każde krokPx przesunięcia (w górę głośniej, w dół ciszej).
 *  Krótkie dotknięcie bez przeciągnięcia: górna połowa głośniej, dolna ciszej. */
private suspend fun AwaitPointerEventScope.suwakTvPrzeciagnij(
    krokPx: Float, przes: MutableState<Float>) {
    while (true) {
        val start = awaitPointerEvent().changes.firstOrNull {
            it.pressed && !it.previousPressed } ?: continue
        start.consume()
        // skok records movement beyond half a step, which cancels the tap action; przesuniecie
        // holds the offset already turned into keys.
        var skok = false; var przesuniecie = 0f
        drag@ while (true) {
            val zd = awaitPointerEvent()
            val p = zd.changes.firstOrNull { it.id == start.id } ?: break@drag
            p.consume()
            val dy = p.position.y - start.position.y
            if (abs(dy) > krokPx / 2) skok = true
            przes.value = dy.coerceIn(-size.height / 2f, size.height / 2f)
            // Loops let one fast move send several keys, e.g. krokPx 20 and dy -45 sends two
            // VOLUMEUP and leaves przesuniecie at -40.
            while (dy - przesuniecie <= -krokPx) {
                przesuniecie -= krokPx; Tv.klaw("VOLUMEUP")
            }
            while (dy - przesuniecie >= krokPx) {
                przesuniecie += krokPx; Tv.klaw("VOLUMEDOWN")
            }
            if (!p.pressed) break@drag
        }
        przes.value = 0f
        if (!skok) {
            val g = if (start.position.y < size.height / 2f) "VOLUMEUP" else "VOLUMEDOWN"
            Tv.klaw(g)
        }
    }
}
