/*
 * Handler that runs menuZaznaczeniePrzechwyt inside a pointer event scope; as an object with no
 * state, one instance serves every use.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object MenuZaznaczeniaHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            menuZaznaczeniePrzechwyt()
        }
    }
}
