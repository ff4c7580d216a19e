/*
 * Handles touch on the strip. Each new press is mapped to a fractional strip position that starts
 * jazda. Every later event of that same pointer is then passed to karRuch until the finger lifts
 * or the pointer disappears. The arrays kar and start, the states v and wybrane, and przes are
 * shared with karRuch and the rest of the strip, so the handler changes them in place rather than
 * returning results. The outer loop never ends: after each gesture it waits for the next press.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import pl.fendavia.lacze.JazdaTasmy

// Dotyk taśmy: start przy wciśnięciu, śledzenie tego samego palca aż do puszczenia.

internal class TasmaRestyPointerHandler(
    private val kar: FloatArray,
    private val start: FloatArray,
    private val jazda: JazdaTasmy,
    private val podPalcem: Boolean,
    private val przes: Animatable<Float, AnimationVector1D>,
    private val brzeg: Float,
    private val v: MutableFloatState,
    private val poleMax: Float,
    private val szerPola: MutableState<Float>,
    private val startPole: IntArray,
    private val g: Density,
    private val otwartaOd: Long,
    private val zakresCor: CoroutineScope,
    private val wybrane: MutableState<String?>,
    private val sprezyna: SpringSpec<Float>,
    private val wysPola: MutableState<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Only a fresh press (down now, not down in the previous event) starts a gesture;
                // moves of fingers that are not being tracked are skipped.
                val w = awaitPointerEvent().changes.firstOrNull { it.pressed && !it.previousPressed } ?: continue
                w.consume()
                val l = Reszta.pasek()
                // With no items in Reszta.pasek() there is nothing to select, so the press is
                // consumed and otherwise ignored.
                if (l.isEmpty()) continue
                // kar[0] holds the current finger x; NaN in start[0] marks that no start point is
                // recorded yet for this gesture.
                kar[0] = w.position.x; start[0] = Float.NaN
                // Position is in item units. In the other branch, e.g. x = 250, przes = -50, brzeg
                // = 20 and a 100 px field give 280 / 100 - 0.5 = 2.3, which is then clamped to the
                // last index.
                val poz0 = if (podPalcem) {
                    podPalcemPole(brzeg, poleMax, szerPola, w.position.x, l.size)
                } else {
                    ((w.position.x - przes.value - brzeg) / polePx(
                        podPalcem,
                        brzeg,
                        poleMax,
                        szerPola,
                    ) - 0.5f).coerceIn(0f, (l.size - 1).toFloat())
                }
                jazda.start(poz0, w.uptimeMillis)
                karRuch(
                    kar,
                    jazda,
                    podPalcem,
                    start,
                    startPole,
                    g,
                    otwartaOd,
                    szerPola,
                    brzeg,
                    poleMax,
                    v,
                    zakresCor,
                    wybrane,
                    przes,
                    sprezyna,
                    wysPola,
                    w.position.x,
                    w.position.y,
                    wEdycjiKafla = true,
                    teraz = w.uptimeMillis,
                )
                while (true) {
                    val ie = awaitPointerEvent()
                    // Only the pointer id of the initial press is followed; an event carrying no
                    // change for it ends the gesture.
                    val changed = ie.changes.find { it.id == w.id } ?: break
                    changed.consume()
                    // A release reaches karRuch as wEdycjiKafla = false; swieze keeps its default
                    // false on every call.
                    karRuch(
                        kar,
                        jazda,
                        podPalcem,
                        start,
                        startPole,
                        g,
                        otwartaOd,
                        szerPola,
                        brzeg,
                        poleMax,
                        v,
                        zakresCor,
                        wybrane,
                        przes,
                        sprezyna,
                        wysPola,
                        changed.position.x,
                        changed.position.y,
                        wEdycjiKafla = changed.pressed,
                        teraz = changed.uptimeMillis,
                    )
                    if (!changed.pressed) break
                }
                // The reset runs only if kar[0] is still finite after the gesture; it clears the
                // finger position, the velocity and the selection.
                if (kar[0].isFinite()) {
                    kar[0] = Float.NaN; v.floatValue = Float.NaN
                    wybrane.value = null
                }
            }
        }
    }
}
