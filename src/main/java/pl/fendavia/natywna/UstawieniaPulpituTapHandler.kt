/*
 * detectTapGestures consumes each tap it recognizes, and the empty onTap discards it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// puste stuknięcie - tylko przechwytuje gesty
object UstawieniaPulpituTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
