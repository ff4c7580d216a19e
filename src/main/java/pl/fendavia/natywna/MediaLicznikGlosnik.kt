/*
 * Draws media UI pieces in Compose: a dialog whose dismissal clears MediaStan.serwisyOkno, a
 * counter that slides up or down when its value changes, and a speaker icon whose waves and strike
 * line fade with the level. Both animated pieces switch to instant changes when Opcje.mniejRuchu
 * is set. The icon is laid out on a 24-unit grid scaled to its box.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.window.Dialog

/* ── OKNO SERWISÓW ─────────────────────────────────────────────────────────────────── */

@Composable
fun OknoSerwisow() {
    // Back press or an outside tap only sets MediaStan.serwisyOkno to false, and nothing here
    // hides the dialog itself.
    Dialog(onDismissRequest = { MediaStan.serwisyOkno = false }) {
    }
}

/* ── LICZNIK Z PRZESUWANIEM ────────────────────────────────────────────────────────── */

@Composable
internal fun LicznikAnim(wartosc: Int?, tresc: @Composable (Int?) -> Unit) {
    // A one-element array that survives recomposition stores the last transition time, so
    // transitionSpec can update it without causing a recomposition.
    val ostatni = remember { longArrayOf(0) }
    // transitionSpec runs on every change of wartosc. For example, with changes at 1000 ms and
    // 1200 ms, the second is under 250 ms after the first, so it is swapped without animation.
    AnimatedContent(
        targetState = wartosc,
        transitionSpec = {
            val teraz = android.os.SystemClock.uptimeMillis()
            // Zmiany szybsze niż co 250 ms podmieniane są bez animacji.
            val odStartu = teraz - ostatni[0] < 250L
            ostatni[0] = teraz
            val poczatek = initialState
            val koniec = targetState
            if (Opcje.mniejRuchu || odStartu || poczatek == null || koniec == null) {
                // A null on either side gives no direction to slide, so the content is replaced at
                // once with no size animation.
                ContentTransform(EnterTransition.None, ExitTransition.None, sizeTransform = null)
            } else {
                // For a rise such as 4 to 5, the new value enters from below (+h) and the old one
                // leaves upward (-h). A fall reverses both. The 200 ms fade-out ends before the
                // 300 ms slide.
                val wGore = koniec > poczatek
                (slideInVertically(tween(300)) { h -> if (wGore) h else -h } +
                        fadeIn(tween(300))) togetherWith
                        (slideOutVertically(tween(300)) { h -> if (wGore) -h else h } +
                                fadeOut(tween(200))) using
                        // Clipping keeps the sliding numbers inside the counter's bounds.
                        SizeTransform(clip = true)
            }
        },
        label = "licznik",
    ) { v -> tresc(v) }
}

/* ── IKONA GŁOŚNIKA ────────────────────────────────────────────────────────────────── */

@Composable
private fun IkonaGlosnika(poziom: Int?, kolor: Color) {
    // Liczba fal: 0 przy 0%, 1 poniżej 50%, 2 w pozostałych przypadkach (także bez poziomu).
    val stopien = when {
        // A missing level draws the full icon rather than the muted one.
        poziom == null -> 2
        poziom == 0 -> 0
        poziom < 50 -> 1
        else -> 2
    }
    val f1 = if (stopien >= 1) 1f else 0f
    val f2 = if (stopien >= 2) 1f else 0f
    // With snap, all three animated values jump straight to their targets.
    val czas: AnimationSpec<Float> = if (Opcje.mniejRuchu) snap() else tween(250)
    val f1Anim by animateFloatAsState(f1, animationSpec = czas, label = "fala1")
    val f2Anim by animateFloatAsState(f2, animationSpec = czas, label = "fala2")
    // Przekreślenie pojawia się płynnie przy 0% i znika przy >0%.
    val przekreslenie by animateFloatAsState(
        if (stopien == 0) 1f else 0f, animationSpec = czas, label = "kreska"
    )

    Box(Modifier.size(Wyglad.IKONA)) {
        val blad = Kawa.blad
        Canvas(Modifier.matchParentSize()) {
            // One grid unit is the box's smaller side divided by 24, so a 48 px box gives s = 2.
            val s = size.minDimension / 24f
            val obrys = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Ciało głośnika.
            val cialo = androidx.compose.ui.graphics.Path().apply {
                moveTo(3f * s, 9f * s); lineTo(6f * s, 9f * s)
                lineTo(11f * s, 4.7f * s); lineTo(11f * s, 19.3f * s)
                lineTo(6f * s, 15f * s); lineTo(3f * s, 15f * s); close()
            }
            // The body is stroked, not filled, using the same stroke as the waves.
            drawPath(cialo, kolor, style = obrys)

            // Values below 0.01 are skipped, so waves that have faded out are not drawn.
            if (f1Anim > 0.01f) {
                // Inner wave: a circle of radius 5 centred at (12,12), spanning about ±36.87°
                // around the rightward direction. The animated value scales the colour's own
                // alpha.
                drawArc(
                    color = kolor.copy(alpha = kolor.alpha * f1Anim),
                    startAngle = -36.87f, sweepAngle = 73.74f, useCenter = false,
                    topLeft = Offset(7f * s, 7f * s), size = Size(10f * s, 10f * s),
                    style = obrys,
                )
            }
            if (f2Anim > 0.01f) {
                // Outer wave: radius 9 centred at (13,12), spanning ±45°.
                drawArc(
                    color = kolor.copy(alpha = kolor.alpha * f2Anim),
                    startAngle = -45f, sweepAngle = 90f, useCenter = false,
                    topLeft = Offset(4f * s, 3f * s), size = Size(18f * s, 18f * s),
                    style = obrys,
                )
            }
            // Przekreślenie głośnika przy 0%.
            if (przekreslenie > 0.01f) {
                // The line grows from (3,3) toward (21,21) as przekreslenie rises, so at 0.5 it
                // ends at (12,12). It is drawn in Kawa.blad instead of kolor.
                drawLine(
                    color = blad,
                    start = Offset(3f * s, 3f * s),
                    end   = Offset(3f * s + (21f * s - 3f * s) * przekreslenie,
                                   3f * s + (21f * s - 3f * s) * przekreslenie),
                    strokeWidth = 2f * s, cap = StrokeCap.Round,
                )
            }
        }
    }
}
