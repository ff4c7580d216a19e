/*
 * Runs an endless pointer loop for one game key. A pointer's press edge starts holding the key in
 * Sterowanie, and its release edge lets go of it, each under a key that includes the pointer id.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Obsluga klawisza trzymanego w grach: wcisniecie palca trzyma klawisz,
 * puszczenie go puszcza. Klawisz trafia do stanu Sterowania pod kluczem
 * per-palec ("gry:<nazwa>:<id wskaznika>"), wiec kilka palcow naraz
 * dziala niezaleznie. */
internal suspend fun AwaitPointerEventScope.trzymanyKlawisz(klawisz: String) {
    val trzymane = mutableSetOf<String>()
    try {
    while (true) {
        val zdarzenie = awaitPointerEvent()
        for (wskaznik in zdarzenie.changes) {
            val klucz = "gry:$klawisz:${wskaznik.id.value}"
            when {
                // Only transitions act. A pointer that is already down and only moves matches
                // neither branch, so trzymaj runs once per press.
                wskaznik.pressed && !wskaznik.previousPressed -> {
                    trzymane.add(klucz)
                    Sterowanie.trzymaj(klucz, klawisz)
                }
                !wskaznik.pressed && wskaznik.previousPressed -> {
                    trzymane.remove(klucz)
                    Sterowanie.pusc(klucz)
                }
            }
            // Every change is consumed, moves included, so handlers that respect consumption
            // ignore these touches.
            wskaznik.consume()
        }
    }
    } finally {
        trzymane.forEach { Sterowanie.pusc(it) }
    }
}
