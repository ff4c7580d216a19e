/*
 * Routes the pad's pointer changes to two handlers, pas and gesty. On press, each pointer id is
 * claimed by at most one of two sets. Its later moves and release then go only to that handler.
 * Gesture moves from one event are batched before they are handed on. When the loop is cancelled,
 * the finally block ends whatever the sets still hold.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max
import pl.fendavia.lacze.Pomiar

/**
 * Obsluga dotyku padu. Palec polozony przy prawej krawedzi (gdy pas jest
 * widoczny i nic innego nie jest wcisniete) steruje pasem, pozostale palce
 * ida do gestow. Wspolrzedne sa dzielone przez skale [g].
 */
internal suspend fun PointerInputScope.obslugaPadu(g: Double, pasWidac: Boolean, maly: Boolean) {
    awaitPointerEventScope {
        // Holds at most one id, because a pointer joins only while both sets are empty.
        val pas = HashSet<Long>()
        val gesty = HashSet<Long>()
        try {
            while (true) {
                val ev = awaitPointerEvent()
                // Built fresh for each event from the scaled positions of gesture pointers that
                // moved; czas keeps the latest uptime among them.
                val ruchy = HashMap<Long, Pair<Double, Double>>()
                var czas = 0L
                // NaN means no gesture pointer moved in this event; px and py hold raw, unscaled
                // pixels for FakturaLogo.
                var px = Float.NaN
                var py = 0f
                for (c in ev.changes) {
                    val id = c.id.value
                    // Example: g = 2 and raw x 700 give 350; a raw width of 800 scales to 400, so
                    // the pas zone starts at 312 and this press falls inside it.
                    val x = c.position.x / g
                    val y = c.position.y / g
                    val szer = size.width / g
                    if (c.pressed && !c.previousPressed) {
                        // A press already consumed elsewhere enters neither set, so its later
                        // changes are ignored.
                        if (!c.isConsumed) {
                            // Pas przejmuje tylko pierwszy palec w strefie 88 przy prawej krawedzi.
                            if (pasWidac && x >= szer - 88.0 && pas.isEmpty() && gesty.isEmpty()) {
                                pas.add(id)
                                Sterowanie.comboNaPadzie()
                                Sterowanie.pas.start(y, y, size.height / g)
                            } else if (id !in pas) {
                                gesty.add(id)
                                Sterowanie.gesty.dotyk(id, x, y, c.uptimeMillis)
                            }
                            c.consume()
                        }
                    } else if (!c.pressed && c.previousPressed) {
                        // A release of an id in neither set is still consumed below.
                        if (pas.remove(id)) {
                            Sterowanie.pas.koniec(true)
                        } else if (gesty.remove(id)) {
                            Sterowanie.gesty.puszczony(id, c.uptimeMillis)
                            if (gesty.isEmpty()) {
                                FakturaLogo.koniec()
                            }
                        }
                        c.consume()
                    } else if (c.pressed) {
                        if (id in pas) {
                            Sterowanie.pas.ruch(y)
                            c.consume()
                        } else if (id in gesty) {
                            ruchy[id] = x to y
                            czas = max(czas, c.uptimeMillis)
                            px = c.position.x
                            py = c.position.y
                            c.consume()
                        }
                    }
                }
                // Recomputed after every event, so it turns false as soon as the last owned
                // pointer lifts.
                Sterowanie.padDotyk = gesty.isNotEmpty() || pas.isNotEmpty()
                if (ruchy.isNotEmpty()) {
                    Pomiar.dotyk(czas)
                    Sterowanie.gesty.ruch(ruchy, czas)
                }
                if (!maly && ruchy.isNotEmpty()) {
                    // Faktura logo podaza tylko za pojedynczym palcem.
                    if (gesty.size == 1 && !px.isNaN()) {
                        FakturaLogo.ruch(px, py, density, czas)
                    } else {
                        FakturaLogo.koniec()
                    }
                }
            }
        } finally {
            // Przerwana obsluga konczy niedokonczone gesty i ruch pasa.
            if (gesty.isNotEmpty()) {
                Sterowanie.gesty.anuluj()
            }
            if (pas.isNotEmpty()) {
                // Passes false, unlike the true used on a normal release.
                Sterowanie.pas.koniec(false)
            }
            if (!maly) {
                FakturaLogo.koniec()
            }
        }
    }
}

/** Kazde nowe dotkniecie zamyka tasme; wszystkie zmiany sa konsumowane. */
internal suspend fun PointerInputScope.zamykanieTasmy() {
    awaitPointerEventScope {
        while (true) {
            for (c in awaitPointerEvent().changes) {
                if (c.pressed && !c.previousPressed) {
                    // Only new presses close the tasma; moves and releases are swallowed without
                    // effect.
                    Reszta.tasma = false
                }
                c.consume()
            }
        }
    }
}
