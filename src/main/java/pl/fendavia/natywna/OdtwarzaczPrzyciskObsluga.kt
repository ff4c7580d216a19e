/*
 * Handles touches on one player button. The button is marked pressed for visual feedback while the
 * finger is down, and Odtwarzacz.steruj runs only when the finger lifts normally.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.fendavia.lacze.TerazGraLogika

internal suspend fun AwaitPointerEventScope.odtwarzaczPrzyciskObsluga(
    przycisk: TerazGraLogika.Przycisk,
    wcisniety: MutableState<Boolean>,
) {
    val wcisniecie = awaitFirstDown()
    wcisniecie.consume()
    wcisniety.value = true
    val puszczenie = waitForUpOrCancellation()
    wcisniety.value = false
    // waitForUpOrCancellation returns null when the gesture is cancelled or leaves the bounds, so
    // a drag away sends no command.
    if (puszczenie != null) {
        puszczenie.consume()
        Odtwarzacz.steruj(przycisk)
    }
}
