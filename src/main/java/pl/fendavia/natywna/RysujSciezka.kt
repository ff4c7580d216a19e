/*
 * Turns a stroke's interleaved coordinate array into a Compose Path scaled to the canvas width and
 * height.
 */
package pl.fendavia.natywna

import androidx.compose.ui.graphics.Path
import pl.fendavia.lacze.Rysunek

// Point coordinates are stored in the range 0..ZAKRES and scaled to the canvas size.
private const val ZAKRES = 10000f

// Builds a smooth path through the stroke's points: quadratic curves through the midpoints
// between successive points, with a straight line to the last point.
internal fun sciezka(k: Rysunek.Kreska, w: Float, h: Float): Path {
    val p = Path(); val n = k.ile
    p.moveTo(sciezkaX(k, w, 0), sciezkaY(k, h, 0))
    var i = 1
    while (i < n - 1) {
        // Point i is the control point and the curve ends halfway to point i+1, so x values 0, 100
        // and 200 give a curve ending at 150, then a line to 200.
        p.quadraticBezierTo(sciezkaX(k, w, i), sciezkaY(k, h, i),
            (sciezkaX(k, w, i) + sciezkaX(k, w, i + 1)) / 2,
            (sciezkaY(k, h, i) + sciezkaY(k, h, i + 1)) / 2)
        i++
    }
    p.lineTo(sciezkaX(k, w, n - 1), sciezkaY(k, h, n - 1)); return p
}

/**
 * punkty alternates x,y, so point i's x is punkty[2i]; stored 5000 on width 500 gives 250.
 */
private fun sciezkaX(kreska: Rysunek.Kreska, szerokosc: Float, indeks: Int): Float =
    kreska.punkty[indeks * 2] * szerokosc / ZAKRES
private fun sciezkaY(kreska: Rysunek.Kreska, wysokosc: Float, indeks: Int): Float =
    kreska.punkty[indeks * 2 + 1] * wysokosc / ZAKRES
