/*
 * Runs the growth-start press loop inside a pointer event scope.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.ObslugaStartuRosnienia() {
    awaitPointerEventScope { sledzStartRosnienia() }
}
