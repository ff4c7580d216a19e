/*
 * Pointer handler that, on each release, calls Sterowanie.wibruj(10) and sets Sterowanie.ekran,
 * without checking where the finger was lifted.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** otwiera ekran „wiecej" dopiero po puszczeniu palca; wszystkie zmiany są konsumowane */
internal object PrzyciskiKomorkaUstawien : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent().changes.forEach {
                    // A release is up now but was down in the previous event; other changes are
                    // only consumed.
                    if (!it.pressed && it.previousPressed) {
                        Sterowanie.wibruj(10)
                        Sterowanie.ekran = "wiecej"
                    }
                    it.consume()
                }
            }
        }
    }
}
