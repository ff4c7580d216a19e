/*
 * Turns a press-and-slide on the army bar into selection calls. The touch X is mapped to a sector,
 * and each sector holding a unit is collected once, in gesture order: the first through onSingle,
 * the rest through onAdd. A release that collected nothing, or only the lone already-selected
 * unit, ends in onNone. All inputs are State wrappers read at event time, so the running gesture
 * loop always sees the current selection, units and callbacks.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

import pl.fendavia.lacze.BitwaStan

/** X w osi mapy bitwy → nr sektora 1..10. */
private fun AwaitPointerEventScope.sektorX(x: Float): Int =
    ((x / size.width) * 10).toInt().coerceIn(0, 9) + 1

/**
 * Dotyk na pasku armii: pierwszy dotkniety oddzial zostaje zaznaczony sam,
 * kolejne istniejace oddzialy mijane po drodze sa dokladane do zaznaczenia.
 * Puszczenie palca bez zebrania zadnego oddzialu, albo na jedynym juz
 * zaznaczonym oddziale bez zebrania innych → anuluj wszystko (puste zaznaczenie).
 */
suspend fun PointerInputScope.obsluzDotykArmii(
    selected: State<Set<Int>>,
    units: State<List<BitwaStan.Oddzial>>,
    onSingle: State<(Int) -> Unit>,
    onAdd: State<(Int) -> Unit>,
    onNone: State<() -> Unit>
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // sektorX maps x to tenths of the width: at width 1000, x=350 gives sector 4, and x
        // outside the bar clamps to 1 or 10.
        val startSektor = sektorX(down.position.x)
        // Dotkniecie jedynego juz zaznaczonego oddzialu = odwolanie
        val odwolanie = selected.value.size == 1 && startSektor in selected.value
        val zebrane = HashSet<Int>()
        // If the start sector holds no unit, zebrane stays empty, so the first unit reached while
        // sliding goes through onSingle rather than onAdd.
        if (units.value.any { it.nr == startSektor }) {
            zebrane += startSektor
            // On a revocation the sector is still recorded but onSingle is skipped, leaving the
            // selection untouched until release decides.
            if (!odwolanie) onSingle.value(startSektor)
        }
        // Anulowanie tylko po puszczeniu palca, nie po zniknieciu wskaznika
        var puszczony = false
        while (true) {
            val ev = awaitPointerEvent()
            // If the original pointer disappears, the loop ends with puszczony false, so nothing
            // is cancelled.
            val c = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (!c.pressed) {
                puszczony = true
                break
            }
            val s = sektorX(c.position.x)
            if (s !in zebrane && units.value.any { it.nr == s }) {
                if (zebrane.isEmpty()) onSingle.value(s) else onAdd.value(s)
                zebrane += s
            }
        }
        // Example: selection {3}, touch sector 3 and lift without moving gives onNone; sliding
        // onto a unit in sector 4 first calls onAdd(4), and the selection is kept.
        if (puszczony && (zebrane.isEmpty() || (odwolanie && zebrane.size == 1))) onNone.value()
    }
}
