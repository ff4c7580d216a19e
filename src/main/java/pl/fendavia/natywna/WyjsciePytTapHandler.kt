/*
 * A Compose pointer-input handler that clears wyjsciePyt whenever the user taps. It only ever
 * writes false to that state.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class WyjsciePytTapHandler(
    private val wyjsciePyt: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // The handler keeps listening until its pointer-input scope is cancelled, so each later
        // tap writes false again.
        detectTapGestures(onTap = { wyjsciePyt.value = false })
    }
}
