/*
 * Installs a tap detector on the supplied pointer scope; each recognized tap calls
 * ZrzutStan.zamknij(), as the panel and preview layers do.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Dotknięcie warstwy łuku zamyka widok zrzutu. */
internal object ZrzutWarstwaLukuZamknij {
    suspend operator fun invoke(scope: PointerInputScope) {
  scope.detectTapGestures(onTap = { ZrzutStan.zamknij() })
    }
}
