/*
 * Handles a touch in an already open wheel: the field under the finger is tracked through
 * koloNajedz, and release selects through koloPusc. On a closed wheel the down is only consumed.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.fendavia.lacze.KoloGeometria
import pl.fendavia.lacze.KoloGeometria.Cel
import pl.fendavia.lacze.KoloGeometria.Co

/**
 * Dotyk w otwartym kole: koło śledzi pola pod palcem, a puszczenie wybiera pole.
 * W zamkniętym kole gest nic nie robi.
 */
suspend fun AwaitPointerEventScope.koloKlik(
    stan: StanKola, uklad: State<KoloGeometria.Uklad>, polaS: State<List<PoleKola>>,
) {
    val dw = awaitFirstDown(requireUnconsumed = false)
    dw.consume()
    if (!stan.otwarte) return
    val c0 = koloCel(uklad, stan, polaS, dw.position)
    // Pole, które było już zaznaczone pod palcem przy dotknięciu; inaczej -2.
    val puska = if (c0.co == Co.POLE && c0.i == stan.pole) c0.i else -2
    koloNajedz(stan, polaS, uklad, dw.position)
    while (true) {
        val ev = awaitPointerEvent()
        // If the pointer disappears, pod is cleared and nothing is selected.
        val zm = ev.changes.firstOrNull { it.id == dw.id } ?: run { stan.pod = Cel.NIC; break }
        zm.consume(); val ptr = zm.position
        // puska is passed only when the same field is still highlighted at release. With field 3
        // under the finger at both the down and the release, 3 is passed, and otherwise -2.
        if (!zm.pressed) { koloPusc(polaS, stan, uklad, ptr, if (stan.pole == puska) puska else -2); break }
        koloNajedz(stan, polaS, uklad, ptr)
    }
}
