/*
 * Intercepts clear horizontal drags and side taps to step through ile items. During a drag it sets
 * the shared palec[0] flag, snaps srodek to a position that KonfigKroki computes from the drag
 * distance, and calls wybierzSrodek whenever the rounded position changes. On release it calls
 * wybierzSrodek with a target step computed from position and velocity, clears the flag, then
 * animates or snaps srodek there. Vertical movement is never consumed, so the layout keeps its scrolling.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.fendavia.lacze.KonfigKroki
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// ══════════ GESTY ══════════

/** Pionowy scroll obsługuje layout; to przechwytuje tylko wyraźny ruch poziomy.
 *  Listener Initial nie konsumuje zdarzeń, zanim gest wystartuje — strony i przyciski
 *  dostają tap/scroll normalnie. Krótkie dotknięcie z boku od środka wybiera sąsiada. */
internal class GestWejscie(
    private val srodek: Animatable<Float, AnimationVector1D>,
    private val wybranyI: Int,
    private val palec: BooleanArray,
    private val ile: Int,
    private val zakres: CoroutineScope,
    private val lista: List<Pair<String, String>>,
    private val ruchu: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val krokPx = 30.dp.toPx() // krok bieżnika w px
        val prog = viewConfiguration.touchSlop
        awaitEachGesture {
            // Listening in the Initial pass with requireUnconsumed false means the down is seen
            // even when a child such as a button will handle it.
            val zrodlo = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Each move is computed from this start value plus the total dx, not from per-event
            // deltas.
            val bazowyS = srodek.value
            var agks = false
            var dx = 0f; var dy = 0f; var ostatnio = wybranyI
            val sila = VelocityTracker()
            sila.addPosition(zrodlo.uptimeMillis, zrodlo.position)
            while (true) {
                val changes = awaitPointerEvent(pass = PointerEventPass.Initial).changes
                val ch = changes.firstOrNull { it.id == zrodlo.id } ?: break
                if (!ch.pressed) break
                dx = ch.position.x - zrodlo.position.x
                dy = ch.position.y - zrodlo.position.y
                sila.addPosition(ch.uptimeMillis, ch.position)
                // Checked only before capture, so once a drag is horizontal, later vertical drift
                // no longer ends it.
                if (!agks && (abs(dy) > prog && abs(dy) >= abs(dx))) return@awaitEachGesture // pionowy scroll: nie zjadamy
                // Horizontal capture has a lower bar than vertical: with a touch slop of 8 px, dx
                // 5 and dy 6 capture, since 5 > 4.8 on both tests.
                if (!agks && abs(dx) > prog * 0.6f && abs(dx) > abs(dy) * 0.8f) { palec[0] = true; agks = true }
                if (agks) {
                    ch.consume()
                    val nowy = KonfigKroki.srodekPoRuchu(bazowyS, dx, krokPx, ile)
                    // snapTo suspends, so each move launches it in zakres rather than blocking
                    // this pointer loop.
                    zakres.launch { srodek.snapTo(nowy) }
                    val nabrzmienie = nowy.roundToInt()
                    // ostatnio starts at wybranyI, so wybierzSrodek runs only when the rounded
                    // position enters a different step.
                    if (nabrzmienie != ostatnio) { wybierzSrodek(lista, nabrzmienie); ostatnio = nabrzmienie }
                }
            }
            if (!agks) {
                // Dotknięcie bez ruchu, wyraźnie z boku od środka: krok w tę stronę.
                val odSrodka = zrodlo.position.x - size.width / 2f
                if (abs(dx) < prog && abs(dy) < prog && abs(odSrodka) > 44.dp.toPx()) {
                    // With wybranyI 3 and ile 5, a right-side tap gives 4, and at index 4 the
                    // clamp keeps it at 4.
                    wybierzSrodek(lista, (wybranyI + (if (odSrodka > 0f) 1 else -1)).coerceIn(0, ile - 1))
                }
                return@awaitEachGesture
            }
            // Puszczenie osiada zawsze na kroku wyliczonym z pozycji i prędkości palca.
            val cel = KonfigKroki.celPoPuszczeniu(srodek.value, sila.calculateVelocity().x, krokPx, ile)
            wybierzSrodek(lista, cel)
            palec[0] = false
            zakres.launch {
                // Z animacjami sprężyście, bez nich skok (snap). Cel ten sam.
                if (ruchu) srodek.animateTo(cel.toFloat(), spring(dampingRatio = 0.82f, stiffness = 260f))
                else srodek.snapTo(cel.toFloat())
            }
        }
    }
}
