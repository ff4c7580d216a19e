/*
 * Builds a soft white glow from a drawable's alpha. The resource is decoded at reduced size and
 * its alpha is copied into a padded float mask. The mask is box-blurred three times in both
 * directions, then boosted and written out as a white ARGB bitmap.
 */
package pl.fendavia.natywna

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Rozmyte (miękkie) maski alfa znaków, zapamiętane wg identyfikatora zasobu.
 *
 * Błąd dekodowania lub brak pamięci daje null.
 */
object RozmytyZnak {
    /**
     * obraz includes zapas padding on every side; rysW and rysH are the decoded glyph size without
     * it.
     */
    class R(val obraz: ImageBitmap, val zapas: Int, val rysW: Int, val rysH: Int)

    private const val PROMIEN = 9 // promień box-bluru (3 przebiegi ≈ gauss)
    private const val ZAPAS = 28  // margines wokół znaku
    private const val PROBKA = 4  // downsample ×4 przed blurem
    private val pamiec = HashMap<Int, R?>()

    /**
     * getOrPut treats a stored null as absent, so a failed decode is retried on the next call
     * rather than served from pamiec.
     */
    fun z(k: Context, res: Int): R? = pamiec.getOrPut(res) {
        try {
            // The decoder shrinks width and height by about PROBKA, which makes every later loop
            // smaller.
            val opts = BitmapFactory.Options().apply { inSampleSize = PROBKA }
            val raw = BitmapFactory.decodeResource(k.resources, res, opts) ?: return@getOrPut null
            val w0 = raw.width
            val h0 = raw.height
            val W = w0 + 2 * ZAPAS
            val H = h0 + 2 * ZAPAS
            val pikseli = IntArray(w0 * h0)
            raw.getPixels(pikseli, 0, w0, 0, 0, w0, h0)
            raw.recycle()
            var maska = FloatArray(W * H)
            for (y in 0 until h0) for (x in 0 until w0)
                maska[(y + ZAPAS) * W + (x + ZAPAS)] = (pikseli[y * w0 + x] ushr 24) / 255f
            // Blur rozdzielny: poziomo i pionowo przesuwną sumą (okno 19 próbek), trzy przebiegi.
            val temp = FloatArray(W * H)
            repeat(3) {
                for (y in 0 until H) {
                    var s = 0f
                    // Initial window sum for x = 0; indices outside the row are clamped, so edge
                    // samples repeat instead of reading a neighbouring row.
                    for (k in -PROMIEN..PROMIEN) s += maska[y * W + k.coerceIn(0, w0 + 2 * ZAPAS - 1)]
                    var x = 0
                    while (x < W) {
                        temp[y * W + x] = s / (2 * PROMIEN + 1)
                        // Running sum: the sample entering on the right is added and the one
                        // leaving on the left is dropped, so each pixel costs constant work.
                        s += maska[y * W + (x + PROMIEN + 1).coerceAtMost(w0 + 2 * ZAPAS - 1)] -
                            maska[y * W + (x - PROMIEN).coerceAtLeast(0)]
                        x++
                    }
                }
                // The vertical pass reads temp and writes back into maska, so the next repetition
                // starts from the blurred result.
                for (x in 0 until W) {
                    var s = 0f
                    for (k in -PROMIEN..PROMIEN) s += temp[k.coerceIn(0, h0 + 2 * ZAPAS - 1) * W + x]
                    var y = 0
                    while (y < H) {
                        maska[y * W + x] = s / (2 * PROMIEN + 1)
                        s += temp[(y + PROMIEN + 1).coerceAtMost(h0 + 2 * ZAPAS - 1) * W + x] -
                            temp[(y - PROMIEN).coerceAtLeast(0) * W + x]
                        y++
                    }
                }
            }
            // Biały kolor, alfa z maski wzmocniona ×2.6 i przycięta do 1.
            val wynik = IntArray(W * H)
            for (i in wynik.indices) {
                // E.g. a blurred value of 0.2 becomes 0.52, giving alpha 132; values from about
                // 0.385 upward become fully opaque.
                val wag = (maska[i] * 2.6f).coerceAtMost(1f)
                wynik[i] = (((wag * 255f).toInt()) shl 24) or 0x00FFFFFF
            }
            R(
                Bitmap.createBitmap(wynik, W, H, Bitmap.Config.ARGB_8888).asImageBitmap(),
                ZAPAS,
                w0,
                h0,
            )
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }
}
