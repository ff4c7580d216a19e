/*
 * Tests whether a point on a drawing field lands on the opaque part of a sign image. `z` decodes
 * the resource downsampled by PROBKA, turns each pixel's alpha into a full/empty flag and keeps
 * the result per resource id. `trafia` takes that mask (or null), maps the point back into drawing
 * pixels using a centred contain fit, and searches nearby mask cells. A null mask falls back to a
 * plain rectangle test.
 */
package pl.fendavia.natywna

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Maska pełnych pikseli znaku, wczytywana z zasobu graficznego
 * i próbkowana co [PROBKA] pikseli. Służy do sprawdzania, czy punkt
 * na polu rysowania trafia w znak.
 */
object MaskaZnaku {

    class M(
        val w: Int,
        val h: Int,
        val pelne: BooleanArray,
        val rysW: Float,
        val rysH: Float
    )

    private val pamiec = HashMap<Int, M?>()

    /** Ładuje z zasobu próbkowaną maskę (alfa > 60 = piksel pełny); wczytana maska zostaje w [pamiec]. */
    fun z(k: Context, res: Int): M? {
        return pamiec.getOrPut(res) {
            try {
                val opt = BitmapFactory.Options().apply { inSampleSize = PROBKA }
                val bmp = BitmapFactory.decodeResource(k.resources, res, opt) ?: return@getOrPut null
                val w = bmp.width
                val h = bmp.height
                val tablica = IntArray(w * h)
                bmp.getPixels(tablica, 0, w, 0, 0, w, h)
                // Alpha is the top byte of the ARGB int; `ushr` keeps it in 0..255.
                val pelne = BooleanArray(tablica.size) { toByte -> (tablica[toByte] ushr 24) > 60 }
                bmp.recycle()
                // Drawing size is rebuilt as cells times PROBKA, e.g. 80 cells give 640 px.
                M(w, h, pelne, rysW = w * PROBKA.toFloat(), rysH = h * PROBKA.toFloat())
            } catch (e: Exception) {
                null
            }
        }
    }

    /** Krok próbkowania bitmapy maski (inSampleSize). */
    private const val PROBKA = 8

    /**
     * [p] = punkt na polu rysowania, [pole] = rozmiar tego pola.
     * Bez maski trafia cały prostokąt rysunku 640x662.
     */
    fun trafia(m: M?, p: Offset, pole: Size): Boolean {
        val cw = pole.width
        val ch = pole.height
        // A zero-sized field avoids dividing by zero in the scale below.
        if (cw <= 0f || ch <= 0f) return false

        // Dopasowanie typu contain: rysunek przeskalowany i wyśrodkowany w polu.
        val naRysowaniu = m?.rysW ?: 640f
        val naRysowanieH = m?.rysH ?: 662f
        // Example: field 320x662 with drawing 640x662 gives scale 0.5, x offset 0 and y offset
        // 165.5.
        val skala = minOf(cw / naRysowaniu, ch / naRysowanieH)
        val xNaRys = (p.x - (cw - naRysowaniu * skala) / 2f) / skala
        val yNaRys = (p.y - (ch - naRysowanieH * skala) / 2f) / skala

        if (m == null) {
            return xNaRys in 0f..naRysowaniu && yNaRys in 0f..naRysowanieH
        }

        // Promień szukania ≈ 24 px ekranu, w komórkach maski od 1 do 6.
        val promienEkranPx = 24f
        // Scale 0.5 gives 24/(0.5*8)=6 cells, and scale 3 gives 1 cell.
        val pixeliWymiaru = (promienEkranPx / (skala * PROBKA)).toInt().coerceIn(1, 6)
        val mx = (xNaRys / PROBKA).toInt()
        val my = (yNaRys / PROBKA).toInt()
        for (y in (my - pixeliWymiaru)..(my + pixeliWymiaru)) {
            for (x in (mx - pixeliWymiaru)..(mx + pixeliWymiaru)) {
                // The window may reach past the mask edges, so out-of-range cells are skipped
                // before the row-major lookup.
                if (x in 0 until m.w && y in 0 until m.h &&
                    m.pelne[y * m.w + x]
                ) {
                    return true
                }
            }
        }
        return false
    }
}
