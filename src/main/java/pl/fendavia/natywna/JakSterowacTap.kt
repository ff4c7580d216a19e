/*
 * Runs Compose tap detection with an empty onTap, so taps on the element it is attached to do
 * nothing.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Łapie stuknięcia i nic z nimi nie robi. */
internal object JakSterowacTap : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
