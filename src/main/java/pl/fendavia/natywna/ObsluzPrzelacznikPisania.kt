/*
 * Tracks fingers that touch down below the top strip, opening the bubble and storing the touch
 * point in rog. Any tracked finger moving farther than the slop from rog sets autoGest. When the
 * last finger lifts, all five shared states are reset. Every handled change is consumed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope

/**
 * Przełącznik pisania na padzie. Progi w pikselach (4 dp zapasu i [bezGory])
 * są przeliczane raz, zanim zaczyna się czekanie na zdarzenia wskaźnika.
 */
suspend fun PointerInputScope.obsluzPrzelacznikPisania(
    bezGory: Dp, podPalcem: MutableState<String?>, dymek: MutableState<Boolean>,
    lewyTrzymany: MutableState<Boolean>, rog: MutableState<Offset?>,
    autoGest: MutableState<Boolean>
) {
    coroutineScope {
        val zapas = 4.dp.toPx()
        val strzal = bezGory.toPx()
        // Palce, które zaczęły gest na przełączniku.
        val palce = HashSet<PointerId>()
        awaitPointerEventScope {
            while (true) {
                val zdarzenie = awaitPointerEvent()
                for (palec in zdarzenie.changes) {
                    // A change from not pressed to pressed is a new touch. A touch above the strip
                    // is skipped without being consumed, so other handlers still receive it.
                    if (palec.pressed && !palec.previousPressed) {
                        // Dotyk w pasku u góry nie zaczyna gestu.
                        if (palec.position.y < strzal) continue
                        palce.add(palec.id)
                        // Each new tracked touch replaces rog, so later movement of any tracked
                        // finger is measured from the newest touch point.
                        rog.value = palec.position
                        dymek.value = true
                        palec.consume()
                    } else if (!palec.pressed && palec.previousPressed) {
                        palce.remove(palec.id)
                        // States are cleared only when no tracked finger remains. A lift of a
                        // finger that was never added also reaches this check.
                        if (palce.isEmpty()) {
                            podPalcem.value = null
                            dymek.value = false
                            lewyTrzymany.value = false
                            autoGest.value = false
                            rog.value = null
                        }
                        palec.consume()
                    } else if (palec.pressed && palec.id in palce) {
                        // Ruch dalszy niż zapas od miejsca dotyku to już gest.
                        val start = rog.value
                        // For example, with zapas at 10 px, a move of 6 px across and 8 px down is
                        // exactly 10 px and does not count. Once set, autoGest stays true until
                        // every finger lifts.
                        if (start != null && (palec.position - start).getDistance() > zapas) {
                            autoGest.value = true
                        }
                        palec.consume()
                    }
                }
            }
        }
    }
}
