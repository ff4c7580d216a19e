/*
 * A touch handler for a row of items takes one finger at a time and picks the item under it by
 * horizontal position. The same gesture can also trigger a delayed long-press action, toggle
 * automatic typing with an upward drag, or hand the finger to the strip with a fast or
 * edge-crossing sideways swipe. Touches that start above `gora` go into the shared `dlaPada` set
 * and stay unconsumed, while all others are consumed. Highlight, bubble and held-button state live
 * in MutableState holders passed in, so the caller sees every change.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Handles one finger at a time on the mode switcher: picking a mode, long press, swiping into the strip.
internal suspend fun AwaitPointerEventScope.obslugaPalca(
    zakres: CoroutineScope, gora: Float, dlaPada: HashSet<Long>,
    bok: Float, podPalcemStan: MutableState<String?>, dymekStan: MutableState<Boolean>,
    lewyTrzymanyStan: MutableState<Boolean>, rogStan: MutableState<Offset>, autoGestStan: MutableState<Boolean>
) {
    // These delegates read and write the caller's MutableState holders directly.
    var podPalcem by podPalcemStan
    var dymek by dymekStan
    var lewyTrzymany by lewyTrzymanyStan
    val rog by rogStan
    var autoGest by autoGestStan
    try {
        while (true) {
            val pierwszy = awaitPointerEvent()
            pierwszy.zuzyj(gora, dlaPada)
            // Only a new press that does not belong to the pad starts a gesture; any other event
            // just waits for the next one.
            val palec = pierwszy.changes.firstOrNull {
                it.pressed && !it.previousPressed && !dlaPada.contains(it.id.value)
            } ?: continue
            podPalcem = pod(bok, palec.position.x)
            val wBok = podPalcem == "pisz"
            val startowyPadAkcji = podPalcem
            val progAutoGest = 26.dp.toPx()
            val wMysz = podPalcem == "mysz" && !Sterowanie.pisanie && !Sterowanie.dyktowanie
            val progTasma = 56.dp.toPx()
            val bokTasmy = 36.dp.toPx(); val drgania = 10.dp.toPx()
            var trzymaPoziomo = false
            // Exactly one delayed job is started per gesture. Its block checks the item under the
            // finger again, because the finger may have slid to another item before it runs.
            val opoznione: Job? = if (wBok) zakres.launchPo400 {
                if (podPalcem == "pisz") {
                    dymek = true; Sterowanie.wibruj(15L)
                }
            } else if (wMysz && Opcje.klodka) zakres.launchPo400(250L) {
                if (podPalcem == "mysz") {
                    lewyTrzymany = true; Sterowanie.comboNaPadzie()
                    Sterowanie.trzymaj("pastylka", "lmb", false); Sterowanie.wibruj(20L)
                }
            } else zakres.launchPo400(300L) {
                if (podPalcem == startowyPadAkcji && !trzymaPoziomo && !Reszta.tasma
                    && !lewyTrzymany) {
                    podPalcem = null; Mat.bzyk(12L); trzymaPoziomo = true; Reszta.tasma = true
                }
            }

            while (true) {
                val ruch = awaitPointerEvent()
                ruch.zuzyj(gora, dlaPada)
                // The gesture ends when the tracked pointer is no longer in the event.
                val ten = ruch.changes.firstOrNull { it.id == palec.id } ?: break
                val dy = ten.position.y - palec.position.y
                val dx = ten.position.x - palec.position.x
                // Moving past the jitter allowance cancels the pending job. Sideways movement gets
                // 1.6 times the allowance, so 10 dp vertically and 16 dp horizontally.
                if (!wBok && !lewyTrzymany && !trzymaPoziomo &&
                    (abs(dy) > drgania || abs(dx) > drgania * 1.6f)
                ) {
                    opoznione?.cancel()
                }
                if (trzymaPoziomo) {
                    // In strip mode every position is shifted by `rog` and passed on until the
                    // finger lifts.
                    Reszta.prowadz?.invoke(rog + ten.position, ten.pressed, ten.uptimeMillis)
                    if (ten.pressed) continue
                    break
                }
                // The strip takes over after a swipe of more than 56 dp within 220 ms of
                // touch-down, or after dragging more than 36 dp past either side while still
                // pressed.
                val tasma = !autoGest && !lewyTrzymany &&
                    ((abs(dx) > progTasma && ten.uptimeMillis - palec.uptimeMillis < 220) ||
                        (ten.pressed && (ten.position.x < -bokTasmy || ten.position.x > size.width + bokTasmy)))
                if (tasma) {
                    trzymaPoziomo = true; opoznione?.cancel()
                    dymek = false; podPalcem = null; Mat.bzyk(12L)
                    Reszta.tasma = true
                    if (ten.pressed) continue else break
                }
                // This uses hysteresis: it turns on past 26 dp upward and turns off only when the
                // finger is back within 13 dp, which stops it flickering at the threshold.
                if (wBok && !autoGest && dy < -progAutoGest) {
                    autoGest = true; dymek = true; podPalcem = "pisz"; Sterowanie.wibruj(15L)
                } else if (autoGest && dy > -progAutoGest * 0.5f) autoGest = false
                if (!autoGest && !lewyTrzymany) {
                    val nowy = pod(bok, ten.position.x)
                    if (nowy != podPalcem) { podPalcem = nowy; Mat.bzyk(8L) }
                }
                if (ten.pressed) continue else break
            }
            opoznione?.cancel()
            dymek = false
            val wybrany = podPalcem
            podPalcem = null
            // The branches are checked in order. A held button is always released first, strip
            // mode does nothing here, the auto-typing toggle comes next, and only then is the
            // chosen item applied.
            when {
                lewyTrzymany -> { lewyTrzymany = false; Sterowanie.pusc("pastylka") }
                trzymaPoziomo -> {}
                autoGest -> {
                    autoGest = false
                    Opcje.autoPisanie = !Opcje.autoPisanie
                    Opcje.zapisz("autoPisanie", Opcje.autoPisanie); Sterowanie.wibruj(10L)
                    Sterowanie.pokaz(tr(
                        if (Opcje.autoPisanie) "Auto klawiatura po kliknięciu w pole: włączona"
                        else "Auto klawiatura po kliknięciu w pole: wyłączona",
                        if (Opcje.autoPisanie) "Keyboard opens by itself when you click a field: on"
                        else "Keyboard opens by itself when you click a field: off"))
                }
                wybrany != null -> {
                    Mat.bzyk(10L)
                    if (wybrany in Reszta.TRYBY) Sterowanie.ustawTryb(wybrany) else Reszta.wykonaj(wybrany)
                }
            }
        }
    } finally {
        // If the coroutine is cancelled in the middle of a gesture, this still releases the held
        // button.
        if (lewyTrzymany) { lewyTrzymany = false; Sterowanie.pusc("pastylka") }
    }
}

// Fingers that went down above `gora` belong to the pad and are left unconsumed.
private fun PointerEvent.zuzyj(gora: Float, dlaPada: HashSet<Long>) = changes.forEach { zmiana ->
    if (zmiana.pressed && !zmiana.previousPressed && zmiana.position.y < gora) {
        dlaPada.add(zmiana.id.value)
    }
    // A lifting finger is consumed or left before it is removed from the set, so a pad finger's
    // last change also stays unconsumed.
    if (!dlaPada.contains(zmiana.id.value)) zmiana.consume()
    if (!zmiana.pressed) dlaPada.remove(zmiana.id.value)
}

// Blok odpalany po [ms] (domyślnie 400 ms); anulowany Job przed czasem nic nie robi.
private fun CoroutineScope.launchPo400(ms: Long = 400L, blok: () -> Unit): Job = launch {
    delay(ms)
    blok()
}

private fun AwaitPointerEventScope.pod(bok: Float, x: Float) =
    Reszta.trojka().let {
        // The width minus both `bok` margins is split evenly among the items. For example, with
        // width 300, bok 30 and three items, each slot is 80 px, so x=150 gives 1.5, which becomes
        // index 1. An x inside the margins is clamped to the first or last item.
        it[((x - bok) / ((size.width - bok * 2) / it.size)).toInt().coerceIn(0, it.size - 1)]
    }
