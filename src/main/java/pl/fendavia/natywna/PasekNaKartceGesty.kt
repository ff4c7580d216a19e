/*
 * Pointer input handler with an empty body, so it gives the toolbar over the sheet no gesture
 * handling.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pusta obsługa wskaźnika dla paska na kartce.
private object PasekNaKartceGesty : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() = Unit
}
