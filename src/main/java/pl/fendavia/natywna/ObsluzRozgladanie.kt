/*
 * Runs an endless pointer loop that records a Stuk for each new press, keyed by pointer id, and
 * feeds that pointer's later moves to KontrolerFps until release, when the entry is removed.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

// Wykrywa dotyk rozgladania: krotkie stukniecie bez ruchu w menu = klik, przeciaganie = kat patrzenia.
// Dotyk juz skonsumowany przez inny element jest pomijany; sledzone dotyki sa konsumowane.

suspend fun AwaitPointerEventScope.obsluzRozgladanie(luz: Float) {
    val sledz = HashMap<PointerId, Stuk>()
    while (true) {
        val ev = awaitPointerEvent()
        for (z in ev.changes) {
            when {
                z.pressed && !z.previousPressed -> {
                    if (z.isConsumed) continue
                    sledz[z.id] = Stuk(z.position, z.uptimeMillis)
                    KontrolerFps.patrzStart()
                    z.consume()
                }
                sledz.containsKey(z.id) -> {
                    val s = sledz.getValue(z.id)
                    // ruch is sticky: once the pointer has been more than luz from its start it
                    // stays set, even if it comes back, which rules out the click.
                    if (!s.ruch && (z.position - s.od).getDistance() > luz) s.ruch = true
                    if (z.pressed) {
                        // In the menu, movement within luz is ignored so a tap does not nudge the
                        // view; outside the menu every move turns it.
                        if (s.ruch || !KontrolerFps.wMenu) {
                            val d = z.position - z.previousPosition
                            KontrolerFps.patrz(d.x, d.y)
                        }
                    } else {
                        // puszczenie: klik tylko w menu, bez ciagniecia, krotki
                        sledz.remove(z.id)
                        // With the 300 ms limit, a 250 ms still tap in the menu clicks and a 350
                        // ms one does not.
                        if (KontrolerFps.wMenu && !s.ruch && (z.uptimeMillis - s.ms) < 300L) {
                            KontrolerFps.klik()
                        }
                    }
                    z.consume()
                }
            }
        }
    }
}
