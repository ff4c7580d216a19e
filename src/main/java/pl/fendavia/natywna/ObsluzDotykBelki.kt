/*
 * Turns one pointer gesture on the bar into an action. The down position picks a zone, then the
 * loop waits for a hold, a drag past a threshold, or a release. A 350 ms hold without movement
 * triggers full screen or a grab, a drag starts selection scrolling, and a plain release taps the
 * chosen zone. The dotyk, wcisniety and pewny states are shared with the caller. The finally block
 * resets them and ends any grab or scroll if the gesture is cancelled.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Miary belki (jak w PasekProgramu): odstęp od lewej, ikona programu i odstęp za nią.
internal val BELKA_START: Dp = 14.dp
internal val BELKA_IKONA: Dp = 30.dp
internal val BELKA_ODSTEP: Dp = 10.dp

/** Dotyk belki: stuknięcie w przycisk, przesunięcie = przewijanie wyboru,
 *  przytrzymanie = pełny ekran (przycisk 2) albo chwyt. */
internal suspend fun AwaitPointerEventScope.obsluzDotyk(
    skos: Dp, zapas: Float, pion: Boolean,
    prog: Float, krok: Float,
    dotyk: MutableState<Boolean>,
    przyciskiTeraz: State<Boolean>,
    wcisniety: MutableState<Int>,
    belkaTeraz: State<Boolean>,
    rog: MutableState<Offset>,
    pewny: MutableState<Boolean>
) {
    var chwyt = false
    var suwak = false
    val down = awaitFirstDown(requireUnconsumed = false).also { it.consume() }
    dotyk.value = true
    // lewa strefa → 0 (stuk); prawa część dzielona na trzy przyciski 1..3
    var wyd = 0
    if (przyciskiTeraz.value) {
        val linia = (BELKA_START + skos + BELKA_IKONA + BELKA_ODSTEP).toPx()
        val prawa = size.width - 4.dp.toPx()
        // Example: linia 100 and prawa 400 give zones 100 px wide, so x 250 yields 1.5, truncated
        // to 1, plus one is button 2; a touch just left of linia truncates toward zero and still
        // lands on button 1.
        if (down.position.x < linia - BELKA_ODSTEP.toPx() / 2f) wyd = 0
        else wyd = (((down.position.x - linia) / ((prawa - linia) / 3f)).toInt().coerceIn(0, 2) + 1)
    } else wyd = 0
    wcisniety.value = wyd
    val startPos = down.position
    // Bez ruchu przez 350 ms dotyk staje się przytrzymaniem.
    var pozycja = startPos
    val nacisk = SystemClock.uptimeMillis()
    var skrocil = false
    var ruszyl = false
    var krocz = 0f
    try {
        while (true) {
            val zdarzenie = if (!ruszyl && !skrocil) {
                val lim = 350L - (SystemClock.uptimeMillis() - nacisk)
                // Only the rest of the 350 ms is waited, so after 200 ms the limit is 150; once
                // moved or held, events are awaited without a limit.
                if (lim <= 0L) null else withTimeoutOrNull(lim) { awaitPointerEvent() }
            } else awaitPointerEvent()
            // Przytrzymanie: przycisk 2 → pełny ekran, poza przyciskami (przy schowanej belce) chwyt;
            // dalej dotyk już nie przewija.
            if (zdarzenie == null) {
                wcisniety.value = -1
                if (wyd != 0) { if (wyd == 2) ProgramStan.pelnyEkran() }
                else if (!belkaTeraz.value) chwyt = ProgramStan.chwyc(pozycja + rog.value)
                // Marks the hold, so the next wait has no timeout and later motion no longer
                // scrolls.
                skrocil = true
                continue
            }
            val ptr = zdarzenie.changes.firstOrNull { it.id == down.id }
            // If the pointer is gone or was consumed elsewhere, the gesture ends here and the
            // finally block cleans up.
            if (ptr == null || ptr.isConsumed) break
            pozycja = ptr.position
            if (ptr.pressed) {
                if (chwyt) {
                    ProgramStan.chwytRuch(pozycja + rog.value, zapas)    // przeciąganie chwyconego
                } else if (!skrocil) {   // po przytrzymaniu bez przewijania
                    val dp = ptr.positionChange()
                    krocz += if (pion) dp.y else dp.x
                    // Po przekroczeniu progu zaczyna się przewijanie wyboru.
                    if (!ruszyl && abs(krocz) >= prog) {
                        wcisniety.value = -1
                        // krocz restarts at zero here, so scrolling counts only the motion past
                        // the threshold.
                        suwak = ProgramStan.wyborPoczatek(); krocz = 0f
                        ruszyl = true
                    }
                    // The argument is the total offset since scrolling began, not a per-event
                    // delta: with krok 50, a forward drag of 100 px gives -2.
                    if (suwak) ProgramStan.wyborRuch(-krocz / krok)
                }
                zdarzenie.changes.forEach { it.consume() }
            } else {
                ptr.consume()
                if (chwyt) { ProgramStan.chwytKoniec(); chwyt = false }
                else if (suwak) { suwak = false; ProgramStan.wyborKoniec() }
                else if (!ruszyl && !skrocil) when (wyd) {
                    1 -> ProgramStan.zwin()
                    2 -> ProgramStan.powieksz()
                    // Zamknięcie wymaga drugiego stuknięcia, gdy włączono pytanie o zamknięcie.
                    3 -> if (Opcje.pytajZamkniecie && !pewny.value) { Sterowanie.wibruj(15); pewny.value = true
                            Sterowanie.pokaz(tr("Zamknąć? Stuknij ✕ jeszcze raz", "Close? Tap ✕ again"), ms = 2500L) }
                         else { pewny.value = false; ProgramStan.teraz?.let { ProgramStan.zamknij(it) } }
                    else -> ProgramStan.stuk()
                }
                break
            }
        }
    }
    // Przerwany gest nie może zostawić stanu chwytu ani przewijania.
    finally {
        dotyk.value = false
        wcisniety.value = -1
        if (chwyt) ProgramStan.chwytKoniec(true)
        if (suwak) ProgramStan.wyborKoniec(true)
    }
}
