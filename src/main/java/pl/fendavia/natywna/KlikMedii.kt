/*
 * Waits for press and release; only a completed release vibrates and calls klik.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.klikMedii(klik: () -> Unit) {
    val d = awaitFirstDown()
    d.consume()
    val u = waitForUpOrCancellation()
    if (u != null) { u.consume(); Sterowanie.wibruj(10); klik() }
}
