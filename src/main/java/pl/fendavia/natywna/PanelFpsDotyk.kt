/*
 * Meant for a pointerInput block. The detector consumes tap events even though its handler is
 * empty, so other handlers see them as consumed.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pusty detektor stukania: stuknięcia w panel nic nie robią. */
internal suspend fun PointerInputScope.panelFpsDotyk() {
    detectTapGestures { }
}
