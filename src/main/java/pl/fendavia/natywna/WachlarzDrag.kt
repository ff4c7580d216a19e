/*
 * Turns one finger gesture into control of a fan of rows. The first press opens the fan through
 * otw. While the finger moves, its upward offset from the start point picks the row index written
 * to podPalcem. Release runs the chosen pair from wierszeTeraz through wykonaj, or collapses the
 * fan. podPalcem is always cleared when the gesture ends.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// jeden palec, dwa tryby na jednym geście:
//   palec w dół otwiera wachlarz; klik bez ruszenia na otwartym go zwija,
//   przeciągnięcie w górę wybiera wiersz, a puszczenie go wykonuje i zwija wachlarz.
suspend fun AwaitPointerEventScope.wachlarzDrag(
    ruszyl: Float,
    rzad: Float,
    wykonaj: (Pair<String, Boolean>) -> Unit,
    otw: MutableState<Boolean>,
    wierszeTeraz: State<List<Pair<String, Boolean>>>,
    podPalcem: MutableState<Int>,
) {
    try {
        val start = awaitFirstDown(false)
        start.consume()
        // byl keeps the state from before this press, so a tap collapses only a fan that was
        // already open, while a tap on a closed fan leaves it open.
        val byl = otw.value
        otw.value = true
        var ruszono = false
        while (true) {
            val zmian = awaitPointerEvent()
                .changes.firstOrNull { it.id == start.id } ?: break
            zmian.consume()
            // Once the distance passes ruszyl, ruszono stays true for the rest of the gesture,
            // even if the finger comes back.
            if (!ruszono &&
                (zmian.position - start.position).getDistance() > ruszyl
            ) ruszono = true
            // wiersze leżą nad punktem dotyku (ujemne y), po jednym na każde rzad pikseli
            val nowy = when {
                !ruszono || zmian.position.y - start.position.y >= 0f -> -1
                else -> (-(zmian.position.y - start.position.y) / rzad).toInt()
                    .takeIf { it in wierszeTeraz.value.indices } ?: -1
            }
            if (nowy != podPalcem.value) {
                podPalcem.value = nowy
                // Vibrates only on entering a row, not on leaving to -1.
                if (nowy >= 0) Sterowanie.wibruj(8)
            }
            if (!zmian.pressed) {
                when {
                    !ruszono && byl -> otw.value = false // klik na otwarty = zwiń
                    ruszono -> {
                        if (nowy >= 0) wykonaj(wierszeTeraz.value[nowy])
                        otw.value = false // każde puszczenie po przeciągnięciu zwija wachlarz
                    }
                }
                break
            }
        }
    } finally {
        // finally also runs when the gesture coroutine is cancelled, so no row stays marked.
        podPalcem.value = -1
    }
}
