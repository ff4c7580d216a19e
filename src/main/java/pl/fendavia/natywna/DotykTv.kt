/*
 * Remembers which pointer ids pressed here and passes their press, grouped moves and release to
 * Tv.gesty. Positions are divided by density so they arrive in dp. Changes already consumed
 * elsewhere are ignored, and every change this loop handles is consumed.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputScope

// Przekazuje dotyk, ruch i puszczenie palców do `Tv.gesty`, z pozycjami w dp.
// Przerwanie pętli przy wciąż aktywnych palcach → `anuluj()`.
suspend fun PointerInputScope.dotykTv() {
    val gestySkala = density.toDouble()
    awaitPointerEventScope {
        val aktywne = HashSet<Long>()
        try {
            while (true) {
                val przejscie = awaitPointerEvent()
                val ruch = HashMap<Long, Pair<Double, Double>>()
                var t = 0L
                for (zmiana in przejscie.changes) {
                    if (zmiana.isConsumed) continue
                    val id = zmiana.id.value
                    when {
                        zmiana.pressed && !zmiana.previousPressed -> {
                            aktywne.add(id)
                            Tv.gesty.dotyk(id, (zmiana.position.x / gestySkala), (zmiana.position.y / gestySkala), zmiana.uptimeMillis)
                        }
                        !zmiana.pressed && zmiana.previousPressed -> {
                            // A release is reported only for ids whose press was seen here, so
                            // releases never arrive without a matching press.
                            if (aktywne.remove(id)) Tv.gesty.puszczony(id, zmiana.uptimeMillis)
                        }
                        // Moves from pointers that did not press here are consumed but not
                        // reported.
                        zmiana.pressed && id in aktywne -> {
                            ruch[id] = (zmiana.position.x / gestySkala) to (zmiana.position.y / gestySkala)
                            // All moves from one event go out in a single call, stamped with the
                            // latest uptime among them. For example, moves at 1005 and 1010 are
                            // sent with 1010.
                            t = maxOf(t, zmiana.uptimeMillis)
                        }
                    }
                    zmiana.consume()
                }
                if (ruch.isNotEmpty()) Tv.gesty.ruch(ruch, t)
            }
        } finally {
            if (aktywne.isNotEmpty()) Tv.gesty.anuluj()
        }
    }
}
