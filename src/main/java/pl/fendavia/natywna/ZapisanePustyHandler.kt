/*
 * Pointer input handler whose body returns at once, so it installs no gesture handling for the
 * saved-files list.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pusta obsługa wskaźnika dla listy zapisanych.
private object ZapisanePustyHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() = Unit
}
