/*
 * Draws a glow or shine over a sign painter in one of three styles, as an empty Box sized to its
 * parent whose look comes entirely from a drawBehind lambda. Each style draws the sign tinted with
 * the accent colour, then masks or overlays it with a gradient through a blend mode. Opacity,
 * centre, offset and intensity arrive as lambdas called during drawing, and each draw lambda is
 * remembered, keyed on what it captures.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Extra space around the parent bounds in the styles using zZapasem; their draw code adds the same
 * amount in pixels to its positions.
 */
internal val ZAPAS_ZNAKU = 6.dp

@Composable
internal fun BobrPodPalcem(
    scope: BoxScope,
    painter: Painter,
    rozmyty: RozmytyZnak.R?,
    rodzaj: String,
    akc: Color,
    opacity: () -> Float,
    center: () -> Offset,
    offset: () -> Offset,
    intensity: () -> Float,
) {
    // Accent pulled 45% toward white, e.g. pure red (1, 0, 0) becomes (1, 0.45, 0.45), used as the
    // lighter second tint.
    val mixed = lerp(akc, Color.White, 0.45f)
    // rodzaj picks the drawing style; any other value draws nothing
    when (rodzaj) {
        "rozlanie" -> {
            val modifier = with(scope) { Modifier.matchParentSize() }.zZapasem(ZAPAS_ZNAKU)
            // Offscreen compositing makes the DstIn and SrcAtop blends act only on this layer's
            // own pixels, not on what lies behind the Box; alpha then fades the finished layer.
            val layeredModifier = modifier.graphicsLayer { alpha = opacity(); compositingStrategy = CompositingStrategy.Offscreen }
            val glow = remember(painter, akc, mixed, offset, intensity) {
                // The mask radius runs from 8% of width plus height at intensity 0 to 100% at 1; a
                // 100 by 60 box at 0.5 gives 160 × 0.54 = 86.4 px. The DstIn gradient keeps the
                // sign fully to 82% of that radius and fades it out at the radius.
                val glow: DrawScope.() -> Unit = {
                    val marginPx = ZAPAS_ZNAKU.toPx()
                    val spread = intensity()
                    val radius = (size.width + size.height) * (0.92f * spread + 0.08f)
                    val glowCenter = offset() + Offset(marginPx, marginPx)

                    znak(painter, akc.copy(alpha = 0.5f), zapas = marginPx)
                    znak(painter, mixed.copy(alpha = 0.35f), zapas = marginPx)

                    drawRect(
                        brush = Brush.radialGradient(
                            0f to Color.Black,
                            0.82f to Color.Black,
                            1.0f to Color.Transparent,
                            center = glowCenter,
                            radius = radius
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                    if (spread < 0.98f) {
                        // A faint ring at 90% of the radius whose alpha falls as intensity rises
                        // (0.14 at 0.5), skipped from 0.98 up; SrcAtop limits it to pixels already
                        // drawn.
                        drawCircle(
                            color = Color.White.copy(alpha = (1f - spread) * 0.28f),
                            radius = radius * 0.90f,
                            center = glowCenter,
                            style = Stroke(width = 3.dp.toPx()),
                            blendMode = BlendMode.SrcAtop,
                        )
                    }
                }
                glow
            }
            Box(layeredModifier.drawBehind(glow))
        }
        "zaplon" -> {
            val modifier = with(scope) { Modifier.matchParentSize() }
            val glow = remember(rozmyty, akc, mixed, painter, opacity, center) {
                val glow: DrawScope.() -> Unit = draw@{
                    val strength = opacity()
                    // Returning before saveLayer skips a nearly invisible layer and keeps save and
                    // restore balanced.
                    if (strength <= 0.003f) return@draw
                    // The layer bounds reach 48 dp past every edge so content drawn outside the
                    // box, such as the blurred sign, is not clipped.
                    val bloomBleed = 48.dp.toPx()
                    val rect = Rect(
                        -bloomBleed,
                        -bloomBleed,
                        size.width + bloomBleed,
                        size.height + bloomBleed
                    )
                    val canvas = drawContext.canvas
                    val paint = Paint()
                    // Strength becomes the layer paint's alpha, fading everything drawn before
                    // restore at once.
                    paint.alpha = strength
                    canvas.saveLayer(rect, paint)
                    rozmyty?.let { znakRozmyty(it, akc.copy(alpha = 0.85f)) }
                    znak(painter, akc.copy(alpha = 0.30f))
                    znak(painter, mixed.copy(alpha = 0.50f))
                    // A 150 dp radial mask around center(): fully kept at the centre, 62% at 54
                    // dp, gone from 129 dp out.
                    drawRect(
                        brush = Brush.radialGradient(
                            0f to Color.Black,
                            0.36f to Color.Black.copy(alpha = 0.62f),
                            0.86f to Color.Transparent,
                            center = center(),
                            radius = 150.dp.toPx()
                        ),
                        topLeft = rect.topLeft,
                        size = rect.size,
                        blendMode = BlendMode.DstIn,
                    )
                    // Composites the layer with its alpha; it must follow the saveLayer above.
                    canvas.restore()
                }
                glow
            }
            Box(modifier.drawBehind(glow))
        }
        "odblask" -> {
            val modifier = with(scope) { Modifier.matchParentSize() }.zZapasem(ZAPAS_ZNAKU)
            val layeredModifier = modifier.graphicsLayer { alpha = opacity(); compositingStrategy = CompositingStrategy.Offscreen }
            val glow = remember(painter, akc, center, mixed) {
                // The shine is a diagonal band from 70 dp up-left to 70 dp down-right of the
                // shifted centre, white at the middle and accent-tinted at 38% and 62%; SrcAtop
                // keeps it only where the sign was drawn.
                val glow: DrawScope.() -> Unit = {
                    val marginPx = ZAPAS_ZNAKU.toPx()

                    znak(painter, akc.copy(alpha = 0.45f), zapas = marginPx)

                    val shineCenter = center() + Offset(marginPx, marginPx)
                    val halfLength = 70.dp.toPx()
                    val x = shineCenter.x
                    val y = shineCenter.y
                    val start = Offset(x - halfLength, y - halfLength)
                    val end = Offset(x + halfLength, y + halfLength)

                    drawRect(
                        brush = Brush.linearGradient(
                            0f to Color.Transparent,
                            0.38f to mixed.copy(alpha = 0.5f),
                            0.5f to Color.White.copy(alpha = 0.95f),
                            0.62f to mixed.copy(alpha = 0.5f),
                            1.0f to Color.Transparent,
                            start = start,
                            end = end
                        ),
                        blendMode = BlendMode.SrcAtop,
                    )
                }
                glow
            }
            Box(layeredModifier.drawBehind(glow))
        }
    }
}

/**
 * Rozmyty znak [r] w kolorze [kolor]: rysunek dopasowany jak w [znak] (bez zapasu), a obraz
 * z marginesem rozmycia wystaje o ten margin w tej samej skali.
 */
internal fun DrawScope.znakRozmyty(r: RozmytyZnak.R, kolor: Color) {
    if (r.rysW <= 0 || r.rysH <= 0) return
    val s = minOf(size.width / r.rysW, size.height / r.rysH)
    val l = (size.width - r.rysW * s) / 2f - r.zapas * s
    val t = (size.height - r.rysH * s) / 2f - r.zapas * s
    drawImage(
        r.obraz,
        dstOffset = IntOffset(l.roundToInt(), t.roundToInt()),
        dstSize = IntSize((r.obraz.width * s).roundToInt(), (r.obraz.height * s).roundToInt()),
        colorFilter = ColorFilter.tint(kolor),
    )
}
