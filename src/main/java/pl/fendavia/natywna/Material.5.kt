/*
 * Paints the pad background: a grain texture, then one light effect picked by the string
 * Mat.swiatloRodzaj, all clipped to the pad shape. PadMaterTlo reads the shared state in Mat and
 * Swiatlo, starts ZegarSwiatla, and repaints in drawBehind. znak draws a painter tinted and
 * centred inside a margin, and zZapasem lets content overflow its slot evenly by a margin.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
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

// ========= Znak logo (drawable) — tint + zapas =========
private fun DrawScope.znak(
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
private fun drobnyZnak(res: Int) =
    res == R.drawable.pad_bobr_napis || res == R.drawable.pad_bobr_zloty_napis

// Mierzy treść większą o zapas z każdej strony i przesuwa ją o ten zapas.
private fun Modifier.zZapasem(z: Dp): Modifier = layout { m, c ->
    val px = roundToPx(z); val zz = px * 2
    // With z = 4 dp at density 2, px is 8, so the child is measured 16 px larger in each direction
    // and placed at −8 to overflow evenly.
    val p = m.measure(Constraints.fixed(c.maxWidth + zz, c.maxHeight + zz))
    layout(c.maxWidth, c.maxHeight) { p.place(-px, -px) }
}
