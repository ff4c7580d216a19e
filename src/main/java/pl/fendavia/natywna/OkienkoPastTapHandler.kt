/*
 * A Compose pointer-input handler that sets okienkoPast to false on every tap. It never sets the
 * flag to true.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class OkienkoPastTapHandler(
    private val okienkoPast: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // detectTapGestures keeps running until the pointer-input scope is cancelled, so repeated
        // taps each clear the flag again.
        detectTapGestures(onTap = { okienkoPast.value = false })
    }
}
