/*
 * Keeps wcisniety true for as long as the press lasts, and resets it whether the press is released
 * or cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.przyciskPowerPress(offset: Offset, wcisniety: MutableState<Boolean>) {
    wcisniety.value = true
    tryAwaitRelease()
    wcisniety.value = false
}
