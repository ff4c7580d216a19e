/*
 * Runs obsluzPastylke inside awaitPointerEventScope, for calling from a pointerInput block.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.obsluzPastylkeWejscie() = awaitPointerEventScope { obsluzPastylke() }
