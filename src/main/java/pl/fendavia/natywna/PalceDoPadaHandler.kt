/*
 * Pointer handler that runs palceDoPada with its own scope on the Main pass.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Przekazuje palce do pada w przebiegu Main.
object PalceDoPadaHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The Main pass comes after the Initial pass and before the Final pass.
        palceDoPada(PointerEventPass.Main)
    }
}
