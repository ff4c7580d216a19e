/*
 * Paints the pad background: a grain texture, then one light effect picked by the string
 * Mat.swiatloRodzaj, all clipped to the pad shape. PadMaterTlo reads the shared state in Mat and
 * Swiatlo, starts ZegarSwiatla, and repaints in drawBehind. znak draws a painter tinted and
 * centred inside a margin, and zZapasem lets content overflow its slot evenly by a margin.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ========= Pad =========
@Composable
fun BoxScope.PadMaterTlo(kartka: Boolean) {
    val mater = Mat.teraz(Kawa.padTlo)
    // The accent is made opaque so that each gradient stop below sets its own alpha from t alone.
    val akcent: Color = mater.akcent.copy(alpha = 1f)
    val sila = silaSwiatla(kartka)
    val swiatlo = Mat.swiatlo
    val swiatloRodzaj = Mat.swiatloRodzaj

    // auto-animacja tylko gdy swiatlo=true
    LaunchedEffect(swiatlo) { if (!swiatlo) Swiatlo.aktywne = false }
    ZegarSwiatla(swiatloRodzaj, kartka)

    Box(Modifier
        .matchParentSize()
        .clip(Wzor.pad)
        .graphicsLayer {}
        .drawBehind {
            // ---- pergamin ----
            val ziarno = if (Mat.pad) 0f
                         else (if (Mat.logoStyl == "satin") 0.110f else 0.085f) * mater.d * 2.4f
            // With Mat.pad the grain is off, otherwise for example satin with d = 1 gives 0.110 ×
            // 2.4 = 0.264.
            if (ziarno > 0f)
                drawRect(kafel("ziarno", density), alpha = ziarno)

            val t = sila.value
            Swiatlo.klatka  // czyta klatkę
            // Unknown kinds draw nothing, and smuga ignores t but is skipped when kartka is true.
            when (swiatloRodzaj) {
                "poswiata" -> {
                    // At t = 1 the centre is accent at 0.12 alpha, fading to transparent at 82% of
                    // the 175 dp radius.
                    if (t > 0f) drawRect(Brush.radialGradient(
                        0f to akcent.copy(alpha = t * 0.12f),
                        0.4f to Color.White.copy(alpha = t * 0.05f),
                        0.82f to Color.Transparent,
                        center = Swiatlo.poz, radius = 175.dp.toPx()))
                }
                "pierscien" -> { if (t > 0f) swiatloPierscien(akcent, t) }
                "smuga" -> { if (!kartka) swiatloSmuga(akcent) }
                "kropki" -> { if (t > 0f) swiatloKropki(akcent, t) }
            }
        }

    )
}

/**
 * Zegar światła: póki palec jest na padzie (i chwilę po puszczeniu, gdy gaśnie smuga), co klatkę
 * podbija Swiatlo.klatka, żeby drawBehind pada rysował światło na nowo. Wyłączone światło i
 * kartka nie potrzebują zegara.
 */
@Composable
internal fun ZegarSwiatla(rodzaj: String, kartka: Boolean) {
    val aktywne = Swiatlo.aktywne
    LaunchedEffect(rodzaj, kartka, aktywne) {
        if (rodzaj == "wyl" || kartka) return@LaunchedEffect
        while (Swiatlo.aktywne || SystemClock.uptimeMillis() - Swiatlo.puszczony < SLAD_MS) {
            withFrameMillis { Swiatlo.klatka = it }
        }
    }
}

/** Jak długo (ms) punkt smugi gaśnie. */
private const val SLAD_MS = 450L

/** Pierścień wokół palca: rośnie i blednie w rytmie klatek, siła [t] 0..1. */
internal fun DrawScope.swiatloPierscien(akcent: Color, t: Float) {
    val faza = (Swiatlo.klatka % 900L) / 900f
    val r = (28f + 22f * faza).dp.toPx()
    drawCircle(akcent.copy(alpha = t * 0.10f), r * 0.8f, Swiatlo.poz)
    drawCircle(akcent.copy(alpha = t * 0.45f * (1f - faza)), r, Swiatlo.poz, style = Stroke(3.dp.toPx()))
}

/** Smuga za palcem: ostatnie punkty śladu, coraz cieńsze i bledsze z wiekiem. */
internal fun DrawScope.swiatloSmuga(akcent: Color) {
    val teraz = SystemClock.uptimeMillis()
    val n = Swiatlo.sladN
    if (n < 2) return
    val szer = 10.dp.toPx()
    // Od najstarszego do najnowszego punktu w buforze kołowym.
    val start = (Swiatlo.sladI - n + Swiatlo.SLAD) % Swiatlo.SLAD
    for (k in 1 until n) {
        val a = (start + k - 1) % Swiatlo.SLAD
        val b = (start + k) % Swiatlo.SLAD
        val wiek = (teraz - Swiatlo.sladT[b]).coerceAtLeast(0L)
        if (wiek >= SLAD_MS) continue
        val zycie = 1f - wiek / SLAD_MS.toFloat()
        drawLine(
            akcent.copy(alpha = 0.35f * zycie),
            Offset(Swiatlo.sladX[a], Swiatlo.sladY[a]), Offset(Swiatlo.sladX[b], Swiatlo.sladY[b]),
            strokeWidth = szer * zycie, cap = StrokeCap.Round,
        )
    }
}

/** Kropki wokół palca: siatka punktów, jaśniejszych bliżej palca, siła [t] 0..1. */
internal fun DrawScope.swiatloKropki(akcent: Color, t: Float) {
    val krok = 14.dp.toPx()
    val zasieg = 90.dp.toPx()
    val p = Swiatlo.poz
    val r = 1.6f.dp.toPx()
    var x = (((p.x - zasieg) / krok).toInt()) * krok
    while (x <= p.x + zasieg) {
        var y = (((p.y - zasieg) / krok).toInt()) * krok
        while (y <= p.y + zasieg) {
            val d = Offset(x - p.x, y - p.y).getDistance()
            if (d < zasieg) drawCircle(akcent.copy(alpha = t * 0.55f * (1f - d / zasieg)), r, Offset(x, y))
            y += krok
        }
        x += krok
    }
}

// ========= Znak logo (drawable) — tint + zapas =========
internal fun DrawScope.znak(
    p: Painter, kolor: Color,
    dx: Float = 0f, dy: Float = 0f, zapas: Float = 0f
) {
    val rBox = p.intrinsicSize
    // An empty intrinsic size would divide by zero in the scale below.
    if (rBox.width <= 0f || rBox.height <= 0f) return
    val z = zapas * 2                                   // zapas na obu bokach
    // Fit with aspect kept, for example 100×60 area, zapas 5, intrinsic 40×20: s = min(90/40,
    // 50/20) = 2.25, drawn 90×45 at (5, 7.5).
    val s = minOf((size.width - z) / rBox.width, (size.height - z) / rBox.height)
    val r = rBox.width * s; val b = rBox.height * s
    val l = (size.width - r) / 2f + dx
    val t = (size.height - b) / 2f + dy
    val tr = drawContext.transform
    tr.translate(l, t)
    // The finally undoes the translate so later drawing in this scope is not shifted, even if draw
    // throws.
    try { with(p) { draw(Size(r, b), colorFilter = ColorFilter.tint(kolor)) } }
    finally { tr.translate(-l, -t) }
}

// Czy zasób to drobny napis bobra.
internal fun drobnyZnak(res: Int) =
    res == R.drawable.pad_bobr_napis || res == R.drawable.pad_bobr_zloty_napis

// Mierzy treść większą o zapas z każdej strony i przesuwa ją o ten zapas.
internal fun Modifier.zZapasem(z: Dp): Modifier = layout { m, c ->
    val px = z.roundToPx(); val zz = px * 2
    // With z = 4 dp at density 2, px is 8, so the child is measured 16 px larger in each direction
    // and placed at −8 to overflow evenly.
    val p = m.measure(Constraints.fixed(c.maxWidth + zz, c.maxHeight + zz))
    layout(c.maxWidth, c.maxHeight) { p.place(-px, -px) }
}
