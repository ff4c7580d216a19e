/*
 * Adds a pointer helper that waits, inside a gesture, until the touch either lifts or travels past
 * a slop radius. A move is also reported through a shared flag.
 */
package pl.fendavia.natywna

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/** Czeka, aż palec się podniesie albo odjedzie dalej niż `slop` od punktu startowego; zwraca to zdarzenie
 *  (null, gdy zdarzenie nie niesie żadnej zmiany). Odjazd ustawia `ruszyl`. */
internal suspend fun AwaitPointerEventScope.przed(
    start: Offset,
    slop: Float,
    ruszyl: Ref.BooleanRef,
    zRzedu: Int?,
): PointerInputChange? {
    // It loops over events, so the caller gets only the first lift or the first move beyond slop.
    // Events inside slop are left unconsumed when zRzedu is null.
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull() ?: return null
        if (!ch.pressed) return ch
        if ((ch.position - start).getDistance() > slop) {
            ruszyl.element = true
            return ch
        }
        // Palec stoi w obrębie `slop` — przy dotyku z rzędu zjadamy zdarzenie.
        if (zRzedu != null) ch.consume()
    }
}
