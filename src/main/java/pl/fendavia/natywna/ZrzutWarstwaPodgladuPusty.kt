/*
 * Runs a tap detector with an empty handler on the given scope, so recognized taps change no
 * state.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Dotknięcie podglądu jest przechwycone i nic nie robi. */
internal object ZrzutWarstwaPodgladuPusty {
    suspend operator fun invoke(scope: PointerInputScope) {
  scope.detectTapGestures(onTap = { })
    }
}
