/*
 * Waits for press and release; only a completed release vibrates and calls klik. The Modifier form
 * does the same for every tap on the element, always calling the newest klik.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput

suspend fun AwaitPointerEventScope.klikMedii(klik: () -> Unit) {
    val d = awaitFirstDown()
    d.consume()
    val u = waitForUpOrCancellation()
    if (u != null) { u.consume(); Sterowanie.wibruj(10); klik() }
}

// Kliknięcie elementu mediów: każde stuknięcie, zawsze z najnowszym klik.
fun Modifier.klikMedii(klik: () -> Unit): Modifier = composed {
    val teraz = rememberUpdatedState(klik)
    pointerInput(Unit) { awaitEachGesture { klikMedii { teraz.value() } } }
}
