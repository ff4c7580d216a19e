/*
 * Wraps obsluzKursor in awaitPointerEventScope so a pointerInput block can call it.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.obsluzKursorWejscie() = awaitPointerEventScope { obsluzKursor() }
