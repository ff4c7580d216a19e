/*
 * Turns each finger on a mouse button into a held key, keyed by its pointer id, so several fingers
 * press and release independently. Every change is consumed, including movement.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Przycisk myszy na padzie: wciśnięcie trzyma [klawisz], puszczenie go puszcza. */
suspend fun AwaitPointerEventScope.obsluzPrzyciskMyszy(klawisz: String) {
    val trzymane = mutableSetOf<String>()
    try {
    while (true) {
        val zdarzenie = awaitPointerEvent()
        for (palec in zdarzenie.changes) {
            // Pressing and lifting build the same id, so pusc targets what this finger's trzymaj
            // started.
            val ident = "mysz:${palec.id.value}"
            when {
                palec.pressed && !palec.previousPressed -> {
                    Sterowanie.comboNaPadzie()
                    trzymane.add(ident)
                    Sterowanie.trzymaj(ident, klawisz)
                    palec.consume()
                }
                !palec.pressed && palec.previousPressed -> {
                    trzymane.remove(ident)
                    Sterowanie.pusc(ident)
                    palec.consume()
                }
                else -> palec.consume()
            }
        }
    }
    } finally {
        trzymane.forEach { Sterowanie.pusc(it) }
    }
}
