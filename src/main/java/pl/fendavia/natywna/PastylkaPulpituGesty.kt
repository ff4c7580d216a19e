/*
 * Tracks one finger on the pill from first touch to release, inside a single pointer-event scope.
 * The finger's position along the pill's axis picks a field. Staying still until the deadline
 * opens the popup, and the last field hands the gesture to the wheel. Three flags steer the loop:
 * bezp for the wheel, ruszony once the finger passes touchSlop, and dlaPalca after the popup
 * opens. pastylkaPulpituDotyk is called with true at the start and always with false at the end.
 * One call follows one gesture; the caller repeats it for each gesture.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Gesty palca na pastylce.
 *
 *  Puszczenie palca wybiera tryb spod miejsca dotyku; po przesunięciu dalej niż touchSlop
 *  wybór idzie za palcem, ale nigdy na ostatnie pole. Przytrzymanie 0,4 s bez ruchu pokazuje
 *  okienko i potem czekamy już tylko na puszczenie. Chwyt na ostatnim polu od razu otwiera
 *  kółko: ruch palca najeżdża na nie, a puszczenie poza pastylką przekazuje mu to miejsce. */
internal suspend fun AwaitPointerEventScope.pastylkaPulpituGesty(
    kolo: StanKola, okienkoS: State<(Boolean) -> Unit>, trybS: State<(String) -> Unit>,
    gasnie: Array<Job?>, zakres: CoroutineScope, aktywna: MutableState<Boolean>,
    pad: Float, el: Float, pozioma: Boolean, geo: State<FloatArray>,
) {
    // Dotyk przyjmujemy także wtedy, gdy coś go już zużyło.
    val palec = awaitFirstDown(requireUnconsumed = false)
    // Consumed so other handlers on the same pointer don't act on the first touch.
    palec.consume()
    pastylkaPulpituDotyk(gasnie, zakres, aktywna, true)
    var zmiana = indeks(pad, el, pozioma, palec.position)
    // Ostatnie pole pastylki otwiera kółko od razu.
    val bezp = zmiana == P_ILE - 1
    if (bezp) { kolo.otworz(); Sterowanie.wibruj(8) }
    val slop = viewConfiguration.touchSlop
    // Po 0,4 s bez ruchu: okienko.
    val nakolu = palec.uptimeMillis + 400
    try {
        var ruszony = false
        var dlaPalca = false  // po 0,4 s: czekamy już tylko, aż palec puści
        while (true) {
            val ev = when {
                // A timeout is used only while a hold is still possible; in wheel, moved or popup
                // mode the loop waits for events with no limit.
                bezp || ruszony || dlaPalca -> awaitPointerEvent()
                else -> withTimeoutOrNull((nakolu - SystemClock.uptimeMillis()).coerceAtLeast(1)) {
                    awaitPointerEvent()
                }
            }
            if (ev == null) {
                // 0,4 s bez ruchu: pokaż okienko.
                okienkoS.value(true); Sterowanie.wibruj(25); dlaPalca = true
                continue
            }
            // Tylko ślad palca, który dotknął pastylki.
            val sok = ev.changes.firstOrNull { it.id == palec.id } ?: break
            sok.consume()
            val odleglosc = (sok.position - palec.position).getDistance()
            if (dlaPalca) {
                // After the popup opens, movement is ignored and only release ends the loop.
                if (!sok.pressed) break
            } else {
                // ruszony latches: returning the finger to its start doesn't clear it.
                if (!ruszony && odleglosc > slop) ruszony = true
                if (bezp) {
                    if (ruszony) kolo.najedz(wObszarze(geo, sok.position))
                } else if (ruszony) {
                    val nowy = indeks(pad, el, pozioma, sok.position)
                    // Przeciąganie nie wybiera ostatniego pola.
                    if (nowy < P_ILE - 1) zmiana = nowy
                }
                if (!sok.pressed) {
                    if (bezp) {
                        // The wheel gets the release point only after movement past touchSlop and
                        // outside the pill; otherwise the loop just ends.
                        if (ruszony && !naPastylce(this, sok.position)) kolo.pusc(wObszarze(geo, sok.position))
                    } else {
                        // The index is clamped again, so a TRYBY_PASTYLKI shorter than P_ILE can't
                        // be indexed out of range.
                        Sterowanie.wibruj(10); trybS.value(TRYBY_PASTYLKI[zmiana.coerceIn(0, TRYBY_PASTYLKI.lastIndex)])
                    }
                    break
                }
            }
        }
    } finally {
        // Runs on release, on break and on cancellation alike, so the pill's active state is
        // always cleared.
        pastylkaPulpituDotyk(gasnie, zakres, aktywna, false)
    }
}

/** Tryby na kolejnych polach pastylki; pole za nimi, ostatnie (P_ILE - 1), otwiera kółko. */
internal val TRYBY_PASTYLKI = Reszta.TRYBY
internal val P_ILE = TRYBY_PASTYLKI.size + 1

/**
 * Dotyk zapala pastylkę od razu i wstrzymuje jej gaśnięcie; po puszczeniu pastylka gaśnie po
 * 1,5 s, chyba że palec wróci wcześniej.
 */
internal fun pastylkaPulpituDotyk(gasnie: Array<Job?>, zakres: CoroutineScope, aktywna: MutableState<Boolean>, dotyk: Boolean) {
    gasnie[0]?.cancel()
    if (dotyk) {
        aktywna.value = true
        return
    }
    gasnie[0] = zakres.launch {
        delay(1500)
        aktywna.value = false
    }
}

/** Punkt z pastylki przesunięty o początek obszaru kółka (geo[0], geo[1]). */
private fun wObszarze(geo: State<FloatArray>, p: Offset): Offset {
    val g = geo.value
    return Offset(g[0], g[1]) + p
}

private fun indeks(pad: Float, el: Float, pozioma: Boolean, p: Offset): Int {
    val m = if (pozioma) p.x else p.y
    // Example: pad 8, el 40, m 100 gives 92 / 40 = 2.3, so field 2; a point before pad or past the
    // end is clamped to 0 or P_ILE - 1.
    return ((m - pad) / el).toInt().coerceIn(0, P_ILE - 1)
}

/**
 * The edges count as on the pill, because the comparisons include them.
 */
private fun naPastylce(scope: AwaitPointerEventScope, p: Offset): Boolean =
    p.x >= 0 && p.y >= 0 && p.x <= scope.size.width && p.y <= scope.size.height
