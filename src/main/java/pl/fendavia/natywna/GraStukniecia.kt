/*
 * Pointer-input handlers for tap targets in the native games. Each loops over gestures, consumes
 * the first press so other handlers do not also react, and fires one action per touch, however
 * long it is held.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

// Każde dotknięcie bobra zużywa pierwszy nacisk i wywołuje skok.
internal suspend fun PointerInputScope.graBobrTap(g: GraStan) {
    awaitEachGesture {
        awaitFirstDown().consume()
        g.skocz()
    }
}

// Każde dotknięcie przycisku skoku liczy naciśnięcie i wysyła klawisz spacji.
internal suspend fun PointerInputScope.hopTap(n: MutableIntState) {
    awaitEachGesture {
        awaitFirstDown().consume()
        // The counter is Compose state, so its readers recompose on every tap; the space key with
        // tag "hop" is sent afterwards.
        n.intValue = n.intValue + 1
        Sterowanie.keys(listOf("space"), "hop")
    }
}
