/*
 * Follows one pointer from its first down. A release without a drag calls kreskaS. A move of more
 * than 20 dp opens kolo and vibrates once, then feeds every later position, shifted by rogK, to
 * najedz, and finally to pusc on release.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

class PastylkaPulpituDragGesture(
    private val rogK: State<Offset>,
    private val kolo: StanKola,
    private val kreskaS: State<() -> Unit>,
) {
    suspend fun AwaitPointerEventScope.gesture() {
        val dol = awaitFirstDown(requireUnconsumed = false)
        dol.consume()
        var pociagniete = false
        val prog = 20.dp.toPx()

        var zdarzenie = awaitPointerEvent()
        while (true) {
            // When an event lacks the first pointer's change, the loop ends quietly, calling
            // neither pusc nor kreskaS.
            val wskaznik = zdarzenie.changes.firstOrNull { it.id == dol.id } ?: break
            wskaznik.consume()
            val kK = rogK.value + wskaznik.position

            if (!pociagniete && (wskaznik.position - dol.position).getDistance() > prog) {
                kolo.otworz()
                Sterowanie.wibruj(8L)
                pociagniete = true
            }
            if (pociagniete) kolo.najedz(kK)

            if (wskaznik.pressed) {
                zdarzenie = awaitPointerEvent()
                continue
            }
            if (pociagniete) kolo.pusc(kK) else kreskaS.value()
            break
        }
    }
}
