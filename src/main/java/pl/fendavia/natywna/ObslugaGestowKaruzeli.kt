/*
 * Builds a pointer handler that, for each gesture, decides whether a touch is a horizontal
 * carousel drag, scrolls the list by hand, and picks a tile on release. Once it claims a drag it
 * consumes changes and sets palec[0], so ZwolnienieCollector leaves that drag alone. A new touch
 * cancels any job held in lot[0].
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Przejmuje poziome przeciąganie karuzeli (palec[0]) i po puszczeniu
 * wybiera kafelek na podstawie przesunięcia i prędkości.
 */
fun obslugaGestow(
    lot: Array<Job?>,
    palec: BooleanArray,
    stan: LazyListState,
    lista: List<Pair<String, String>>,
    krokPx: Float,
    zakres: CoroutineScope,
): PointerInputEventHandler = PointerInputEventHandler {
    // The thresholds are converted to pixels once per handler start, not once per gesture.
    val prog = viewConfiguration.touchSlop
    val maly = 14.dp.toPx()
    val vMin = 120.dp.toPx()
    awaitEachGesture {
        // The Initial pass reaches this ancestor before the list's children, so the drag can be
        // claimed before they react.
        val dotknal = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        lot[0]?.cancel()
        val poczatek = pozycja(stan, krokPx)
        val tykacz = VelocityTracker()
        tykacz.addPosition(dotknal.uptimeMillis, dotknal.position)
        var przesunieciaX = 0f
        var przesunieciaY = 0f
        var przeciaganieZlapane = false
        var zdarzenie = awaitPointerEvent(pass = PointerEventPass.Initial)
        while (true) {
            val czlonek = zdarzenie.changes.firstOrNull { it.id == dotknal.id }
            if (czlonek == null || !czlonek.pressed) break
            val zmiana = czlonek.positionChange()
            tykacz.addPosition(czlonek.uptimeMillis, czlonek.position)
            przesunieciaX += zmiana.x
            przesunieciaY += zmiana.y
            if (!przeciaganieZlapane) {
                // A mostly vertical move past touch slop abandons the gesture, and the list
                // returns to the tile of Motywy.wybrany.
                if (abs(przesunieciaY) > prog && abs(przesunieciaY) >= abs(przesunieciaX)) break
                // Claiming needs only 60% of the slop: with an 8px slop, 5px across and 4px down
                // claims the drag, since 5 > 4.8 and 5 > 3.2.
                if (abs(przesunieciaX) > prog * 0.6f && abs(przesunieciaX) > abs(przesunieciaY) * 0.8f) {
                    przeciaganieZlapane = true
                    palec[0] = true
                }
            }
            if (przeciaganieZlapane) {
                // A leftward finger (negative x) advances the content, hence the negation.
                stan.dispatchRawDelta(-zmiana.x)
                czlonek.consume()
            }
            zdarzenie = awaitPointerEvent(pass = PointerEventPass.Initial)
        }
        if (!przeciaganieZlapane) {
            dojedz(lot, zakres, krokPx, stan, lista.indexOfFirst { it.first == Motywy.wybrany })
            return@awaitEachGesture
        }
        val vx = tykacz.calculateVelocity().x
        var cel = pozycja(stan, krokPx)
        // Projects 0.16 s of fling: vx = -2000 px/s with krokPx = 400 moves the target by +0.8
        // tile.
        cel -= vx / krokPx * 0.16f
        var kafelek = cel.roundToInt()
        // A release that projects back onto the starting tile still steps one tile if the finger
        // moved over 14dp or over 120dp/s; a leftward move steps to the next tile.
        if (kafelek == poczatek.roundToInt()) {
            kafelek = when {
                przesunieciaX < -maly || vx < -vMin -> kafelek + 1
                przesunieciaX > maly || vx > vMin -> kafelek - 1
                else -> kafelek
            }
        }
        // Keeps a long fling past either end inside the list.
        kafelek = kafelek.coerceIn(0, lista.lastIndex)
        // Stops ZwolnienieCollector from snapping again for this same drag.
        palec[1] = false
        wybierzSrodek(lista, kafelek)
        dojedz(lot, zakres, krokPx, stan, kafelek)
        palec[0] = false
    }
}
