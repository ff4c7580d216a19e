/*
 * Loops over pointer presses on the Initial pass and leaves each one alone until it turns clearly
 * vertical. A vertical drag then either sets rosnieCiag or scrolls przew, and consumes its events.
 * Once every finger lifts, the drag ends ciąg, collapses through rosnieZwin, or starts a fling
 * kept in lot so that the next press cancels it.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Gest przewijania karty: pionowy ruch palca przewija przew albo steruje ciągiem; szybkie przesunięcie
//  w kierunku znak zwija kartę, a po puszczeniu przewijanie leci dalej z prędkością palca.
internal suspend fun AwaitPointerEventScope.przewijanieKartyGest(
    lot: Ref.ObjectRef<Job?>,
    slop: Float,
    przew: ScrollState,
    znak: Float,
    progCiag: Float,
    prog: Float,
    zakres: CoroutineScope,
) {
    while (true) {
        val start = awaitPointerEvent(PointerEventPass.Initial).changes
            .firstOrNull { it.pressed && !it.previousPressed } ?: continue
        // A new press stops any fling still held in lot and clears przewija before tracking
        // starts.
        Przestaw.przewija = false; lot.element?.cancel(); dotykWyspy = 0L
        val prędkość = VelocityTracker(); prędkość.addPosition(start.uptimeMillis, start.position)
        var last = start.position; var lastY = start.position.y; var suma = 0f; var ciag = false; var ruch = false
        while (true) {
            val bieżące = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == start.id } ?: break
            prędkość.addPosition(bieżące.uptimeMillis, bieżące.position); last = bieżące.position
            if (!ruch) {
                val dx = bieżące.position.x - start.position.x; val dy = bieżące.position.y - start.position.y
                // Gives up without consuming anything if the finger lifts, Przestaw.z is set,
                // Przestaw.suwak is on, 280 ms pass with no decision, or the move is mostly
                // horizontal: with slop 8, dx 20 and dy 10 break here.
                val duzydryf = !bieżące.pressed || Przestaw.z != null || bieżące.uptimeMillis - start.uptimeMillis > 280 || Przestaw.suwak || (abs(dx) > slop && abs(dx) >= abs(dy))
                // A vertical drag needs dy beyond slop and more than 1.2 times dx, so with dx 10,
                // dy must exceed 12.
                if (duzydryf) break; if (abs(dy) > slop && abs(dy) > abs(dx) * 1.2f) {
                    if (Sterowanie.edycja && przew.maxValue == 0) break
                    ruch = true; Przestaw.przewija = true; lastY = bieżące.position.y
                    if (rosnieNa < 2 && !Sterowanie.edycja) { ciagStart(); ciag = true }
                }
            }; if (!ruch) continue; bieżące.consume()
            if (!bieżące.pressed) break
            // suma adds up the scroll distance that przew actually consumed, and later decides
            // whether the card may collapse.
            if (ciag) rosnieCiag = (bieżące.position.y - start.position.y) * znak else suma += abs(przew.dispatchRawDelta(lastY - bieżące.position.y)); lastY = bieżące.position.y
        }
        // Drains events until every pointer is up, so the decision below runs once per gesture.
        while (currentEvent.changes.any { it.pressed }) awaitPointerEvent(PointerEventPass.Initial)
        Przestaw.przewija = false
        if (ciag) { ciagKoniec(progCiag); continue }
        val dx = last.x - start.position.x
        val skresliste = -(last.y - start.position.y) * znak
        // Collapse needs przew to have scrolled under 1 px. With znak 1, a 100 px upward move and
        // dx 30, skresliste is 100, which clears 45 and then must exceed prog.
        if (ruch && suma < 1f && !Sterowanie.edycja && skresliste > prog && skresliste > abs(dx) * 1.5f) { rosnieZwin(); continue }
        // The velocity is negated to match the sign of the scroll delta, and a fling starts only
        // above 300 px/s.
        if (ruch) { val předkość = -prędkość.calculateVelocity().y; if (abs(předkość) > 300f) lot.element = zakres.launch { przewijanieKartyScroll(przew, předkość) } }
        if (rosnieNa > rosnieStart()) dotykWyspy = SystemClock.uptimeMillis()
    }
}
