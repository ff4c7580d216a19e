/*
 * Tracks one pointer's drag as a knob turn, mapping movement to a value in 0..maks and pushing
 * every step through ustawTeraz. It starts from the current value read once at touch-down and
 * accumulates from there. A short vibration fires each time the value enters a new
 * multiple-of-five bucket.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

private suspend fun AwaitPointerEventScope.galkaRysDrag(
    napis: String, zakres: Float, maks: Int,
    dzialaTeraz: State<Boolean>, teraz: State<Int>, ustawTeraz: State<(Int) -> Unit>
) {
    val start = awaitFirstDown()
    start.consume()
    // When dzialaTeraz is false, the press is still consumed, but only a message is shown and the
    // value never changes.
    if (!dzialaTeraz.value) {
        Sterowanie.pokaz(tr("$napis: komputer tego teraz nie obsługuje", "$napis: the computer doesn't support this right now"), true)
        return
    }
    var ostatni = start.position
    var wartosc = teraz.value.toFloat()
    var poprzednio = (wartosc / 5).roundToInt()
    while (true) {
        val event = awaitPointerEvent()
        val zmiana = event.changes.firstOrNull { it.id == start.id } ?: break
        if (!zmiana.pressed) break
        // dragging right or up raises the value
        val delta = ((zmiana.position.x - ostatni.x) - (zmiana.position.y - ostatni.y)) / zakres
        ostatni = zmiana.position
        // A drag of zakres pixels spans the whole range; e.g. zakres 200, maks 100, 50 px right
        // adds 25, then the result is clamped to 0..maks.
        wartosc = (wartosc + delta * maks).coerceIn(0f, maks.toFloat())
        ustawTeraz.value(wartosc.roundToInt())
        val teraz5 = (wartosc / 5).roundToInt()
        if (teraz5 != poprzednio) { Sterowanie.wibruj(4L); poprzednio = teraz5 }
        zmiana.consume()
    }
}
