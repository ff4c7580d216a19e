/*
 * Listens for taps with an empty handler, so a tap on the panel triggers no action.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.panelPadaTapHandler() {
    detectTapGestures { }
}
