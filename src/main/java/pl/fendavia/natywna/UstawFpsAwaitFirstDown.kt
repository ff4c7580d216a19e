/*
 * Waits for a pointer press, then records the given place's role as the selected one.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.fendavia.lacze.UkladFps.Miejsce

private suspend fun AwaitPointerEventScope.awaitFirstDownThenSelect(
    miejsce: Miejsce,
    wybrany: MutableState<String?>,
) {
    // With requireUnconsumed = false, a press already consumed by another handler still selects
    // the place.
    awaitFirstDown(requireUnconsumed = false)
    wybrany.value = miejsce.rola
}
