/*
 * Plays note n for as long as a pad is held: it marks the pad pressed, vibrates and sends note-on,
 * then sends note-off on release or cancellation.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.padNutyPress(offset: Offset, n: Int, wcisniety: MutableState<Boolean>) {
    wcisniety.value = true
    Sterowanie.wibruj(6); PowerMidi.nuta(n, true)
    tryAwaitRelease()
    PowerMidi.nuta(n, false)
    wcisniety.value = false
}
