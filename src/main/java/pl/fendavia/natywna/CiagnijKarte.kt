/*
 * Decides, for each new press seen in the Initial pass, whether it becomes a vertical card drag.
 * Only that pointer is then followed: an early, mostly vertical move starts the drag, every later
 * move passes its offset from the press point to rosnieCiag, and release ends it with prog.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Ciągnięcie karty w pionie: ruszyl to próg ruchu rozpoznania gestu,
// prog to próg przekazywany przy końcu ciągnięcia.
internal suspend fun PointerInputScope.ciagnijKarte() {
    val ruszyl = 12.dp.toPx()
    val prog = 24.dp.toPx()
    awaitPointerEventScope {
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            // Only a pointer that has just gone down starts tracking; other events are skipped.
            val trafiony = ev.changes.firstOrNull { it.pressed && !it.previousPressed } ?: continue
            if (Sterowanie.edycja) continue
            // w układzie "pion" gest łapie tylko lewa połowa
            if (Opcje.ikonaKierunek == "pion" && trafiony.position.x > size.width / 2f) {
                continue
            }
            var ciagniemy = false
            while (true) {
                val ev2 = awaitPointerEvent(PointerEventPass.Initial)
                val ch = ev2.changes.firstOrNull { it.id == trafiony.id }
                if (ch != null) {
                    if (ch.pressed) {
                        val dx = ch.position.x - trafiony.position.x
                        val dy = ch.position.y - trafiony.position.y
                        if (ciagniemy) {
                            ch.consume()
                            rosnieCiag = dy
                            continue
                        }
                        // wyraźny ruch pionowy w ciągu 280 ms zaczyna ciągnięcie;
                        // spóźniony lub poziomy oddaje gest, mniejszy czeka dalej
                        when {
                            // The time check comes first, so even a strong vertical move after 280
                            // ms is let go. With ruszyl at 12 px, dx 5 and dy 15 start a drag (15
                            // > 12, 15 > 6), while dx 14 and dy 10 give it up.
                            ch.uptimeMillis - trafiony.uptimeMillis > 280 -> {}
                            abs(dx) > ruszyl && abs(dx) >= abs(dy) -> {}
                            abs(dy) > ruszyl && abs(dy) > abs(dx) * 1.2f -> {
                                ciagniemy = true
                                ciagStart()
                                ch.consume()
                                rosnieCiag = dy
                                continue
                            }
                            else -> continue
                        }
                    } else if (ciagniemy) {
                        ch.consume()
                        ciagKoniec(prog)
                    }
                }
                // Reached on release, on a late or sideways move, or when the tracked pointer is
                // missing from the event; break goes back to waiting for the next press.
                if (ciagniemy && rosnieCiagnie) ciagKoniec(prog)
                break
            }
        }
    }
}
