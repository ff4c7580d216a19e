/*
 * Endless pointer loop for the shoot button, which ends only when its coroutine is cancelled. The
 * local id pins the button to one finger. wcisniety reflects that for the UI and for
 * PrzyciskStrzaluZwolnij, which ends the shot if disposal cuts the loop short.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

/**
 * Obsługa przycisku strzału: wciśnięcie zaczyna strzał i patrzenie, ruch palca obraca widok
 * (poza menu), puszczenie kończy strzał. Wszystkie zmiany są konsumowane.
 */
internal suspend fun AwaitPointerEventScope.przyciskStrzaluObsluga(
    wcisniety: MutableState<Boolean>,
) {
    var id: PointerId? = null
    while (true) {
        val zdarzenie = awaitPointerEvent()
        for (wskaznik in zdarzenie.changes) {
            when {
                // A fresh press claims the button only while no finger owns it.
                id == null && wskaznik.pressed && !wskaznik.previousPressed -> {
                    id = wskaznik.id
                    wcisniety.value = true
                    KontrolerFps.patrzStart()
                    KontrolerFps.strzal(true)
                }
                wskaznik.id == id -> {
                    if (wskaznik.pressed) {
                        // While wMenu is set, the finger stays tracked but its moves are not
                        // forwarded.
                        if (!KontrolerFps.wMenu) {
                            val d = wskaznik.position - wskaznik.previousPosition
                            KontrolerFps.patrz(d.x, d.y)
                        }
                    } else {
                        wcisniety.value = false
                        KontrolerFps.strzal(false)
                        // Clearing id lets the next fresh press claim the button.
                        id = null
                    }
                }
            }
            // Consuming every change hides this button's touches from handlers that skip consumed
            // input.
            wskaznik.consume()
        }
    }
}
