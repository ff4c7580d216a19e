/*
 * Keeps a shared flag true for the whole press, from touch down until the press ends.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Stan wcisnięcia: od zdarzenia dotyku do puszczenia palca.
internal suspend fun PressGestureScope.malyPrzyciskWcisniecie(wcisniety: MutableState<Boolean>, offset: Offset) {
    wcisniety.value = true
    tryAwaitRelease()
    // Reached on release and on cancellation alike, so the flag cannot stay set.
    wcisniety.value = false
}
