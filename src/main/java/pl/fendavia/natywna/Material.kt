/*
 * Builds procedural surface textures as repeating Compose brushes and caches them. kafel picks a
 * pattern by name and builds it once per name and scale in KAFLE. Most patterns draw on a small
 * bitmap through obraz, which wraps it as an ImageShader tiled on both axes. bialy and czarny
 * supply the translucent Android ARGB colours for drawing. k converts hex values to Compose
 * colours, and splaszcz pulls gradient stops toward their middle colour.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import java.util.HashMap
import java.util.Random

private const val SMUGA_MS = 380L

internal val LocalNeutralne: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

// Kolor z hexu RGB (alfa wymuszona na pełną), potem nadana przezroczystość `a`.
internal fun k(hex: Long, a: Float = 1f): Color =
    Color(hex or 0xFF000000L).copy(alpha = a)

// Bufor wygenerowanych kafelków, klucz "nazwa@skala".
private val KAFLE = HashMap<String, ShaderBrush>()

// Proceduralne kafelki tekstur powierzchni; stałe ziarno losowania daje powtarzalny wzór.
internal fun kafel(nazwa: String, skala: Float): ShaderBrush = KAFLE.getOrPut("$nazwa@$skala") {
    // One Paint serves every draw in the block, so state such as a shader must be reset before
    // later drawing with that Paint.
    val pedz = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // Each build gets a fresh Random seeded 11, so every scale of a pattern replays the same
    // random sequence.
    val los = Random(11)
    when (nazwa) {
        "carbon" -> {   // 2×2 pola z gradientem, naprzemiennie poziomym i pionowym
            // At skala 1, bb is 5 and the tile is 10 px. At skala 0.4, bb is raised from 2 to the
            // floor of 3.
            val bb = (5f * skala).toInt().coerceAtLeast(3)
            val mm = bb * 2
            obraz(mm, mm) {
                for (xx in 0 until 2) for (yy in 0 until 2) {
                    val x0 = xx * bb.toFloat(); val y0 = yy * bb.toFloat()
                    // sk is true for cells (0,0) and (1,1), so horizontal and vertical gradients
                    // alternate like a checkerboard.
                    val sk = (xx + yy) % 2 == 0
                    pedz.shader = android.graphics.LinearGradient(x0, y0, if (sk) x0 + bb else x0, if (sk) y0 else y0 + bb,
                        intArrayOf(czarny(0.34f), bialy(0.20f), czarny(0.34f)), null, android.graphics.Shader.TileMode.CLAMP)
                    it.drawRect(x0, y0, x0 + bb, y0 + bb, pedz)
                }
                pedz.shader = null
            }
        }
        "frez" -> {   // ukośne linie w dwóch warstwach: ciemnej i jasnej
            // At skala 1 the tile is 9 px. Below about 0.67 it stays at the 6 px minimum.
            val bb = (9f * skala).toInt().coerceAtLeast(6)
            obraz(bb, bb) {
                val ww = bb.toFloat()
                for ((kol, don, sz) in listOf(
                    Triple(czarny(0.41f), 0f, 1.35f * skala), Triple(bialy(0.08f), 1.7f * skala, 1.05f * skala))) {
                    pedz.color = kol; pedz.strokeWidth = sz
                    // The three parallel diagonals are one tile width apart, so strokes crossing a
                    // tile edge continue into the neighbouring tile.
                    it.drawLine(don, ww, don + ww, 0f, pedz)
                    it.drawLine(don - ww, ww, don, 0f, pedz)
                    it.drawLine(don + ww, ww, don + 2 * ww, 0f, pedz)
                }
            }
        }
        "szczotka" -> obraz((240 * skala).toInt(), (56 * skala).toInt()) {
            // każdy wiersz pikseli to linia o losowej jasności
            pedz.strokeWidth = 1f
            // Lines sit at y + 0.5 to cover whole pixel rows.
            for (yy in 0 until it.height) {
                val lo = los.nextFloat()
                // A value of 0.8 gives white at alpha 0.09 (22). A value of 0.2 gives black at
                // alpha 0.132 (33).
                pedz.color = if (lo > 0.5f) bialy((lo - 0.5f) * 0.30f) else czarny((0.5f - lo) * 0.44f)
                it.drawLine(0f, yy + 0.5f, it.width.toFloat(), yy + 0.5f, pedz)
            }
            repeat(70) { _ ->   // dłuższe pociągnięcia w losowych miejscach
                // Strokes may run past the right edge, where the canvas clips them.
                val yy = los.nextInt(it.height) + 0.5f; val x0 = it.width * los.nextFloat()
                pedz.color = if (los.nextBoolean()) bialy(0.10f + los.nextFloat() * 0.12f)
                             else czarny(0.18f + los.nextFloat() * 0.18f)
                it.drawLine(x0, yy, x0 + (20f + los.nextFloat() * 90f) * skala, yy, pedz)
            }
        }
        "kropki" -> {   // jedna kropka na kafel: cień poniżej, odblask powyżej
            val mm = (8f * skala).toInt().coerceAtLeast(4)
            obraz(mm, mm) {
                val oo = mm / 2f
                pedz.color = czarny(0.42f); it.drawCircle(oo, oo + 0.7f * skala, 1.6f * skala, pedz)
                pedz.color = bialy(0.16f); it.drawCircle(oo, oo - 0.2f * skala, 1.4f * skala, pedz)
            }
        }
        else -> {   // szum ziarna 128×128: jasne lub ciemne piksele, alfa rośnie z odchyleniem od środka
            // od runs from 0 to 1, and alpha is od² × 150. For example, nn 0.9 gives od 0.8 and
            // alpha 96 on white. The maximum of 150 fits in the top byte.
            val pole = IntArray(128 * 128) {
                val nn = los.nextFloat(); val od = kotlin.math.abs(nn - 0.5f) * 2f
                ((od * od * 150f).toInt() shl 24) or if (nn > 0.5f) 0x00FFFFFF else 0x00000000
            }
            // This path skips obraz, so the tile is always 128 px whatever skala is.
            ShaderBrush(android.graphics.Bitmap.createBitmap(pole, 128, 128, android.graphics.Bitmap.Config.ARGB_8888)
                .asImageBitmap().let { ImageShader(it, TileMode.Repeated, TileMode.Repeated) })
        }
    }
}
/**
 * Alpha is clamped, then truncated, e.g. 0.34 gives 86.
 */
private fun bialy(a: Float) = android.graphics.Color.argb((a.coerceIn(0f, 1f) * 255).toInt(), 255, 255, 255)
private fun czarny(a: Float) = android.graphics.Color.argb((a.coerceIn(0f, 1f) * 255).toInt(), 0, 0, 0)
// Rysuje na nowej bitmapie (bok co najmniej 2 px) i zwraca ją jako powtarzany pędzel.
private fun obraz(os: Int, oosie: Int, rys: (android.graphics.Canvas) -> Unit): ShaderBrush {
    // The 2 px floor keeps createBitmap from receiving a zero size, for example when szczotka gets
    // a tiny skala.
    val mapa = android.graphics.Bitmap.createBitmap(os.coerceAtLeast(2), oosie.coerceAtLeast(2), android.graphics.Bitmap.Config.ARGB_8888)
    rys(android.graphics.Canvas(mapa))
    return ShaderBrush(ImageShader(mapa.asImageBitmap(), TileMode.Repeated, TileMode.Repeated))
}

// Przybliża kolory stopni gradientu do koloru środkowego (środkowy stop albo średnia skrajnych)
// o współczynnik beta.
internal fun splaszcz(g: List<Pair<Float, Color>>, beta: Float): Array<Pair<Float, Color>> {
    // With three stops the middle one is used. With four stops the two end colours are averaged.
    // An empty list makes first() throw.
    val mid = if (g.size % 2 == 1) g[g.size / 2].second else lerp(g.first().second, g.last().second, 0.5f)
    // beta 0 makes every stop the middle colour, and beta 1 leaves the colours unchanged. Offsets
    // are kept.
    return g.map { (f, c) -> f to lerp(mid, c, beta) }.toTypedArray()
}
