/*
 * Swallows every touch change in a loop that never ends, so the pill takes no action itself and
 * blocks input to what lies beneath it.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Zużywa każde zdarzenie dotyku, żeby nie trafiało do elementów pod pastylką.
 */
internal val pastylkaMediaPointer: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            val ev = awaitPointerEvent()
            ev.changes.forEach { ch -> ch.consume() }
        }
    }
}
