/*
 * Pointer loop for a floating stick, running until its coroutine is cancelled. srodek and palec
 * are shared with the UI, and srodek is null while no finger drives the stick. Each move corrects
 * the centre through GalkaFps.srodek and then sends KontrolerFps the finger's offset from it.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import pl.fendavia.lacze.GalkaFps

/**
 * Obsługa strefy galki: pierwszy niepochłonięty dotyk ustawia środek galki i steruje ruchem
 * aż do puszczenia. Środek podąża za palcem tak, by ten nie wyszedł poza [promien].
 */
internal suspend fun AwaitPointerEventScope.strefaGalkiObsluga(
    promien: Float,
    srodek: MutableState<Offset?>,
    palec: MutableState<Offset>,
) {
    var id: PointerId? = null
    while (true) {
        val zdarzenie = awaitPointerEvent()
        for (wskaznik in zdarzenie.changes) {
            when {
                // A press that another handler, such as a button, has already consumed never
                // starts the stick.
                id == null && wskaznik.pressed && !wskaznik.previousPressed && !wskaznik.isConsumed -> {
                    id = wskaznik.id
                    srodek.value = wskaznik.position
                    palec.value = wskaznik.position
                    KontrolerFps.galkaDotyk()
                    wskaznik.consume()
                }
                wskaznik.id == id -> {
                    if (wskaznik.pressed) {
                        palec.value = wskaznik.position
                        // srodek is non-null here because the claiming press set it, and only a
                        // release clears it, which also clears id.
                        val c = GalkaFps.srodek(
                            srodek.value!!.let { GalkaFps.Punkt(it.x, it.y) },
                            palec.value.let { GalkaFps.Punkt(it.x, it.y) },
                            promien,
                        )
                        srodek.value = Offset(c.x, c.y)
                        val p = palec.value
                        // If the centre stays at (100,100) and the finger is at (130,140), the
                        // offset is (30,40), a length of 50.
                        KontrolerFps.galka(p.x - c.x, p.y - c.y, promien)
                    } else {
                        srodek.value = null
                        KontrolerFps.galkaPusc()
                        id = null
                    }
                    // Only the owning finger's changes are consumed here. Other touches pass on
                    // unconsumed.
                    wskaznik.consume()
                }
            }
        }
    }
}
