/*
 * Installs a tap detector on the given pointer scope whose only action is calling
 * ZrzutStan.zamknijFolder() on each tap.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Dotknięcie przycisku zamyka otwarty folder. */
internal object ZrzutPrzyciskZamknijFolder {
    suspend operator fun invoke(scope: PointerInputScope) {
  scope.detectTapGestures(onTap = { ZrzutStan.zamknijFolder() })
    }
}
