/*
 * Turns touch gestures into moves of a panel that rests on levels 0 to 2, and into scrolling of
 * the card's content. ciagnijKarte feeds vertical finger travel into the shared rosnieCiag offset;
 * on release ciagKoniec snaps rosnieNa through rosnieUstaw. ciagStart must run first, because its
 * rosnieCiagnie flag keeps kartaRosnieOtwarta true during the drag. wysokosciSiatki measures the
 * grid's first row and its whole height in pixels.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.fendavia.lacze.Uklad

/** Rozpoczyna przeciągnięcie panelu. */
internal fun ciagStart() {
    rosnieCiag = 0f
    rosnieCiagnie = true
    dotykWyspy = 0L
}

/** Kończy przeciągnięcie — panel przechodzi do najbliższego poziomu. */
internal fun ciagKoniec(prog: Float) {
    // The live position is the current level's height plus the drag offset, clamped to the full
    // height so an overshoot cannot point past either end.
    val tu = (wysokoscPoziomu(rosnieNa) + rosnieCiag).coerceIn(0f, rosnieCalaPx)
    // minBy keeps the first of equal distances, so a tie goes to the lower level; for example, on
    // level 1 with rosnieCiag -30 and prog 8, if level 1 is still nearest, the target becomes 0.
    val najblizszy = (0..2).minBy { kotlin.math.abs(wysokoscPoziomu(it) - tu) }
    // ciąg za próg przesuwa panel o jeden poziom, nawet gdy najbliższy jest obecny:
    val cel = if (najblizszy == rosnieNa && kotlin.math.abs(rosnieCiag) > prog)
        (rosnieNa + if (rosnieCiag > 0) 1 else -1).coerceIn(0, 2) else najblizszy
    // gdy rząd zajmuje całą wysokość, poziom 1 jest pomijany:
    val final_ = if (cel == 1 && rosnieRzadPx >= rosnieCalaPx - 1f)
        (if (rosnieCiag > 0) 2 else 0) else cel
    // Clearing the flag and offset before rosnieUstaw makes kartaRosnieOtwarta depend on rosnieNa
    // alone again.
    rosnieCiagnie = false
    rosnieCiag = 0f
    rosnieUstaw(final_)
}

/**
 * Each gesture follows only the first finger and ends when that finger lifts or drops out of the
 * event.
 */
internal fun ciagnijKarte(): Modifier = Modifier.pointerInput(Unit) {
    val prog = viewConfiguration.touchSlop.toFloat()
    awaitPointerEventScope {
        while (true) {
            val down = awaitFirstDown(requireUnconsumed = false)
            var acc = 0f; var nista = true
            while (true) {
                val ev = awaitPointerEvent()
                val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) break
                val dx = ch.positionChange().x; val dy = ch.positionChange().y
                if (nista) {
                    // The first move past touch slop decides the gesture: a mostly horizontal move
                    // or a vertical one calls ciagStart and unlocks tracking; after either,
                    // moves are consumed.
                    if (kotlin.math.abs(dx) > kotlin.math.abs(dy) && kotlin.math.abs(dx) > prog) { nista = false; ciagStart() }
                    else if (kotlin.math.abs(dy) > prog) { nista = false; ciagStart() }
                }
                // Upward travel (acc at or below zero) passes through unchanged; downward travel
                // is damped to 40%, so acc 50 gives rosnieCiag 20.
                if (!nista) { ch.consume(); acc += dy; rosnieCiag = if (acc <= 0f) acc else acc * 0.4f }
            }
            // A touch that never passed the slop leaves the panel where it was.
            if (!nista) ciagKoniec(prog)
        }
    }
}

internal var kartaRosnieTlo by mutableStateOf(false)

internal var kartaRosnieZajetePx by mutableIntStateOf(0)

internal var kartaRosnieUGory by mutableStateOf(false)

/** Czy karta ROŚNIE jest otwarta — tylko w układzie „rosnie”, gdy panel jest na najwyższym
 *  poziomie albo trwa przeciąganie. */
internal val kartaRosnieOtwarta: Boolean get() = Opcje.uklad == "rosnie" && (rosnieNa > 1 || rosnieCiagnie)

/** Przestawia panel prosto na poziom 2. */
internal fun rosnieDoEdycji() { rosnieNa = 2 }

/** Na poziomie 2 zwija panel, w innym razie wysuwa go na poziom 2. */
internal fun rosnieOkno() {
    if (rosnieNa == 2) rosnieZwin() else rosnieUstaw(2)
}

/** Wysuwa panel na poziom 2. */
internal fun rosnieDoOkna() { rosnieUstaw(2) }

/** Strzałka panelu ROŚNIE: wywołuje akcję po dotknięciu albo po pociągnięciu w stronę strzałki. */
@Composable
internal fun StrzalkaRosnie(modifier: Modifier, wDol: Boolean, gora: Boolean, akcja: () -> Unit) {
    // The pointer block restarts only when gora changes, so the newest akcja is read through this
    // state instead of being captured once.
    val akcjaTeraz by rememberUpdatedState(akcja)
    Box(
        modifier = modifier.size(72.dp, 34.dp).pointerInput(gora) {
            val prog = 24.dp.toPx()
            val slop = viewConfiguration.touchSlop
            awaitPointerEventScope {
                while (true) {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var dy = 0f
                    var ruch = false
                    while (true) {
                        val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!ch.pressed) break
                        dy += ch.positionChange().y
                        // Once total travel exceeds slop, the touch stops counting as a tap, even
                        // if the finger comes back.
                        if (abs(dy) > slop) ruch = true
                    }
                    val wKierunku = if (gora) dy < -prog else dy > prog
                    // Fires on a tap, or on a drag past 24 dp toward the arrow; where 24 dp is 24
                    // px and gora is set, dy -30 qualifies but dy +30 does not.
                    if (!ruch || wKierunku) akcjaTeraz()
                }
            }
        },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = strzalkaWysuwana(Modifier.size(40.dp, 22.dp)),
            contentAlignment = Alignment.Center
        ) {
            Ik(if (wDol) "chevron-down" else "chevron-up", Mat.wyspowy().ikona, rozmiar = 16.dp)
        }
    }
}

/** Tło strzałki wysuwanej: mała pastylka w materiale wyspy, pod ikoną w barwie wyspy. */
fun strzalkaWysuwana(modifier: Modifier = Modifier): Modifier =
    modifier.obudowa(Mat.wyspowy(), RoundedCornerShape(50))

/** Przewijanie zawartości karty gestem pionowym; kierunek zależy od tego, czy karta jest u góry. */
private fun przewijanieKarty(gora: Boolean, przew: ScrollState, zakres: CoroutineScope): Modifier =
    Modifier.pointerInput(gora) {
        val krawedz = 48.dp.toPx()
        val prog = 24.dp.toPx()
        val slop = viewConfiguration.touchSlop
        val kierunek = if (gora) 1f else -1f
        var odbicie: Job? = null
        awaitPointerEventScope {
            while (true) {
                val down = awaitFirstDown(requireUnconsumed = false)
                // A new touch cancels any snap animation still running, so it cannot fight the
                // finger.
                odbicie?.cancel()
                var suma = 0f
                var przewija = false
                while (true) {
                    val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!ch.pressed) break
                    val dy = ch.positionChange().y
                    suma += dy
                    if (!przewija && abs(suma) > slop) przewija = true
                    if (przewija) {
                        ch.consume()
                        przew.dispatchRawDelta(-dy * kierunek)
                    }
                }
                // Only a release between 24 and 48 dp of total travel snaps to an end; shorter or
                // longer drags stay put.
                if (przewija && abs(suma) in prog..krawedz) {
                    // With gora false, kierunek is -1, so a 30 px downward drag gives
                    // suma*kierunek -30 and the content animates to maxValue.
                    val cel = if (suma * kierunek > 0f) 0 else przew.maxValue
                    odbicie = zakres.launch { przew.animateScrollTo(cel) }
                }
            }
        }
    }

/** Wysokość pierwszego rzędu siatki i całej siatki. */
internal fun wysokosciSiatki(pisze: Boolean): Pair<Float, Float> {
    val uklad = Sterowanie.uklad
    // These shared layout fields are overwritten before measuring, so earlier values set by other
    // callers do not leak in.
    uklad.rzedyMysz = 40
    uklad.wymus = 0
    val lista = uklad.lista(pisze).toList()
    // Falls back to placements without the plus variant, then to an empty list, which measures as
    // one row.
    val miejsca: List<Uklad.Miejsce> = uklad.miejsca(lista, pisze, !Opcje.klodka && uklad.jestPlus(pisze))
        ?: uklad.miejsca(lista, pisze, false)
        ?: emptyList()
    val odstep = if (Opcje.ksztalt != "panel" && Opcje.ksztalt != "czysty") 6f else 0f
    // The row count is the lowest bottom edge of any placement, at least 1.
    val rzedy = max(1, miejsca.maxOfOrNull { it.rzad + it.wysokosc } ?: 1)
    // The first row's height is its tallest item, capped at the total row count.
    val pierwszy = min(rzedy, max(1, miejsca.filter { it.rzad == 0 }.maxOfOrNull { it.wysokosc } ?: 1))
    val wysRzedu = Wzor.wysRzedu(rzedy)
    // Gaps sit only between rows; with wysRzedu 50 and odstep 6, three rows give 3*50 + 2*6 = 162.
    fun h(n: Int): Float = n * wysRzedu + (n - 1) * odstep
    return h(pierwszy) to h(rzedy)
}
