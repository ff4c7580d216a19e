/*
 * Installs a tap detector on the supplied pointer scope; each recognized tap calls
 * ZrzutStan.zamknij(), as the arc and panel layers do.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Dotknięcie warstwy podglądu zamyka widok zrzutu. */
internal object ZrzutWarstwaPodgladuZamknij {
    suspend operator fun invoke(scope: PointerInputScope) {
  scope.detectTapGestures(onTap = { ZrzutStan.zamknij() })
    }
}
