/*
 * Handles a press on one fan row. A short release with little movement calls the current klikTeraz
 * action. Holding still for 380 ms sets trzyma and starts reorder mode. In that mode, vertical
 * movement past a threshold moves row id one step through MediaStan.przesun. trzyma is reset
 * whenever the gesture ends.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

// przytrzymanie wiersza przez 380 ms bez żadnego zdarzenia włącza przesuwanie wiersza
suspend fun AwaitPointerEventScope.wierszWachlarzaDrag(
    otworz: Boolean,
    stuk: Float,
    rzad: Float,
    id: String,
    trzyma: MutableState<Boolean>,
    klikTeraz: State<() -> Unit>,
) {
    try {
        val start = awaitFirstDown(false)
        start.consume()
        var poprzednieY = start.position.y
        while (true) {
            // z limitem czasu czekamy tylko, póki nie ma przytrzymania i otworz jest fałszywe
            val ev = if (trzyma.value || otworz) awaitPointerEvent()
            else withTimeoutOrNull(380L) { awaitPointerEvent() }
            if (ev == null) { // za długo trzyma bez ruchu → wchodzimy w przesuwanie
                trzyma.value = true
                Sterowanie.wibruj(30)
                // trzyma is now true, so the next wait has no time limit.
                continue
            }
            val zmian = ev.changes.firstOrNull { it.id == start.id } ?: break
            zmian.consume()
            if (!zmian.pressed) {
                // Release counts as a tap only outside reorder mode and with movement under stuk.
                if (!trzyma.value && (zmian.position - start.position).getDistance() < stuk) {
                    klikTeraz.value()
                }
                break
            }
            if (trzyma.value) {
                val dy = zmian.position.y - poprzednieY
                // Example with rzad 50: the finger must move more than 30 px from poprzednieY.
                if (abs(dy) > rzad * 0.6f) {
                    val kier = if (dy < 0) -1 else 1
                    if (MediaStan.przesun(id, kier, MediaStan.karta)) {
                        Sterowanie.wibruj(10)
                        poprzednieY = zmian.position.y - kier * rzad
                    } else {
                        // When the move is refused, the baseline jumps to the finger, so another
                        // full threshold of movement is needed.
                        poprzednieY = zmian.position.y
                    }
                }
            }
        }
    } finally {
        trzyma.value = false
    }
}
