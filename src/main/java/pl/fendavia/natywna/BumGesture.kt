/*
 * Runs one press-and-release cycle of the BUM button inside a pointer input scope.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Gest dotyku BUM-a: dotyk wywołuje bum i ustawia wciśnięcie, puszczenie
 *  wszystkich palców je zdejmuje. Wszystkie zmiany wskaźników są konsumowane. */
internal suspend fun AwaitPointerEventScope.awaitBum(
    bum: () -> Unit,
    wcis: MutableState<Boolean>,
) {
    val wcisnieto = awaitFirstDown()
    wcisnieto.consume()
    // The action fires on touch down and once per cycle; extra fingers during the hold never
    // trigger it again.
    wcis.value = true; bum()
    do {
        val ev = awaitPointerEvent()
        ev.changes.forEach { it.consume() }
    } while (ev.changes.any { it.pressed })
    wcis.value = false
}
