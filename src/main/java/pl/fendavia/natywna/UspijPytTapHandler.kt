/*
 * A Compose pointer-input handler that sets uspijPyt to false on any tap. It has no path that sets
 * the flag back to true.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class UspijPytTapHandler(
    private val uspijPyt: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // detectTapGestures suspends for the life of the pointer-input scope, so the handler
        // reacts to every tap, not just the first.
        detectTapGestures(onTap = { uspijPyt.value = false })
    }
}
