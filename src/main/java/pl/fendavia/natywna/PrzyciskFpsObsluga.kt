/*
 * Endless pointer loop for an FPS button that ends only when its coroutine is cancelled. The local
 * id holds the owning finger, and wcisniety mirrors it for the UI and for PrzyciskFpsZwolnij. The
 * callbacks are read from State at call time, so the latest lambdas run.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

/**
 * Obsługa przycisku FPS: przycisk należy do pierwszego palca, który go wcisnął, aż do jego
 * puszczenia. Gdy [obraca], ruch tego palca obraca widok. Wszystkie zmiany są konsumowane.
 */
internal suspend fun AwaitPointerEventScope.przyciskFpsObsluga(
    obraca: Boolean,
    wcisniety: MutableState<Boolean>,
    startTeraz: State<() -> Unit>,
    koniecTeraz: State<() -> Unit>,
) {
    var id: PointerId? = null
    while (true) {
        val zdarzenie = awaitPointerEvent()
        for (wskaznik in zdarzenie.changes) {
            when {
                // Only a fresh press (down now, up on the previous event) claims the button, and
                // only while no finger owns it. Later fingers are ignored.
                id == null && wskaznik.pressed && !wskaznik.previousPressed -> {
                    id = wskaznik.id
                    wcisniety.value = true
                    if (obraca) KontrolerFps.patrzStart()
                    startTeraz.value()
                }
                wskaznik.id == id -> when {
                    !wskaznik.pressed -> {
                        wcisniety.value = false
                        koniecTeraz.value()
                        // Clearing id frees the button for the next fresh press.
                        id = null
                    }
                    obraca -> {
                        // Delta since the previous event: a move from (10,20) to (14,17) passes
                        // (4,-3).
                        val d = wskaznik.position - wskaznik.previousPosition
                        KontrolerFps.patrz(d.x, d.y)
                    }
                }
            }
            // Every change is consumed, owned or not, so other handlers see this button's touches
            // as used.
            wskaznik.consume()
        }
    }
}
