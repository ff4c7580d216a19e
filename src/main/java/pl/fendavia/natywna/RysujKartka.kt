/*
 * Renders one drawing card: a white rounded sheet that reports its pixel size to RysujStan, takes
 * touch input through RysujStan.kartkaGesty, and shows the strokes zoomed and panned by
 * RysujStan's scale and offset. Inside it, an optional faint watermark sits under a Canvas that
 * paints each stroke with rysujKreski. Stroke coordinates run from 0 to 10000 on each axis and are
 * scaled to the canvas size. Paths for all strokes but the last are cached per card and size.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Rysunek

// This part of the file RysujKt, a top-level Kotlin file, holds the card drawing
// composable with its state handling and the routine that paints the strokes.
// Used here, declared in other parts:
//   private fun sciezka(k: Rysunek.Kreska, w: Float, h: Float): Path

/** Kolor tuszu — prawie czarny. */
private val TUSZ = Color(0xFF1B1B1B)

/** Kartka z rysunkiem: treść jest skalowana i przesuwana według [RysujStan],
 * kreski rysowane na płótnie we współrzędnych 0..10000 osobno dla X i Y. */
@Composable
internal fun Kartka(kartka: Rysunek, modifier: Modifier) {
    // Starts as zero until onSizeChanged reports, so the effect below first runs with 0×0 and then
    // runs again with the real size. Cached paths are built from pixel width and height, which is
    // why the cache is keyed on this size too.
    var rozmiar by remember { mutableStateOf(IntSize.Zero) }
    // cache ścieżek, nowy przy zmianie kartki lub rozmiaru
    val sciezki = remember(kartka, rozmiar) { HashMap<Rysunek.Kreska, Path>() }
    // przekazuje kartkę i jej rozmiar w pikselach do stanu rysowania
    LaunchedEffect(kartka, rozmiar) { RysujStan.pokaz(kartka, rozmiar.width, rozmiar.height) }
    // Clipping comes before the background so the white fill gets the rounded corners. The gesture
    // handler restarts whenever the card changes.
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .onSizeChanged { rozmiar = it }
            // obsługa dotyku na kartce
            .pointerInput(kartka) { awaitPointerEventScope { with(RysujStan) { kartkaGesty(kartka) } } },
    ) {
        // Only this inner box is transformed. The outer box's clip and touch area stay fixed while
        // the content zooms and pans.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = RysujStan.skala
                    scaleY = RysujStan.skala
                    // With the origin at the top-left, a content point maps to point × skala +
                    // przes. For example, with skala 2 and przes.x −100, content x 300 lands at
                    // 500.
                    translationX = RysujStan.przes.x
                    translationY = RysujStan.przes.y
                    // skalowanie od lewego górnego rogu
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            // The watermark is drawn before the Canvas, so strokes cover it. It is inside the
            // transformed box, so it zooms with them.
            if (Opcje.rysZnak) {
                Image(
                    painter = painterResource(R.drawable.pad_bobr),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxSize(0.6f),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(TUSZ.copy(alpha = 0.09f)),
                )
            }
            Canvas(Modifier.fillMaxSize()) {
                // odczyt wersji, by płótno przerysowało się po jej zmianie
                RysujStan.wersja
                rysujKreski(kartka.kreski, sciezki)
            }
        }
    }
}

/** Rysuje kreski na płótnie. Ścieżki wszystkich kresek poza ostatnią trafiają do [sciezki];
 * ścieżka ostatniej jest liczona przy każdym rysowaniu. */
internal fun DrawScope.rysujKreski(kreski: List<Rysunek.Kreska>, sciezki: HashMap<Rysunek.Kreska, Path>?) {
    val w = size.width
    val h = size.height
    // This stroke is found by reference identity (!==) below, not by equality.
    val ostatnia = kreski.lastOrNull()
    for (k in kreski) {
        // The thickness is at least one pixel, so thin strokes stay visible on small cards.
        val grubosc = Rysunek.gruboscPx(k.grubosc, w, h).coerceAtLeast(1f)
        // Out-of-range colour indexes are clamped, so 9 becomes 7 and −1 becomes 0. An opacity
        // below 100 becomes alpha, so 40 gives 0.4.
        val kolor = KOLORY[k.kolor.coerceIn(0, KOLORY.lastIndex)].let { if (k.krycie < 100) it.copy(alpha = k.krycie / 100f) else it }
        if (k.ile == 1) {
            // A single-point stroke becomes a dot whose diameter is the stroke width. For example,
            // x 5000 on an 800-pixel width gives 400.
            val cx = k.punkty[0].toFloat() * w / 10000f
            val cy = k.punkty[1].toFloat() * h / 10000f
            drawCircle(kolor, radius = grubosc / 2f, center = Offset(cx, cy))
            continue
        }
        // ostatniej kreski nie trzymamy w cache
        val sciezka = if (sciezki != null && k !== ostatnia) sciezki.getOrPut(k) { sciezka(k, w, h) } else sciezka(k, w, h)
        // Round caps and joins make stroke ends and corners match the dot shape.
        drawPath(sciezka, kolor, style = Stroke(width = grubosc, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
