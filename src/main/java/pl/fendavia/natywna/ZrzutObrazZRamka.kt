package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import pl.fendavia.lacze.ZrzutTekst

/**
 * Orange used for the frame outline and for the rings around the corner handles.
 */
private val POMARANCZ = Color(0xFFFFB020)

@Composable
internal fun ObrazZRamka(bitmap: ImageBitmap) {
    val gestosc = LocalDensity.current
    // Holds the measured canvas size, starting at zero. The pointerInput below is keyed on it, so
    // the gesture handler restarts whenever the view is resized.
    val widok = remember { mutableStateOf(IntSize.Zero) }
    // Zoom and pan are keyed on the bitmap, so a new bitmap starts at zoom 1 with no offset.
    val zoomStan = remember(bitmap) { mutableFloatStateOf(1f) }
    val txStan = remember(bitmap) { mutableFloatStateOf(0f) }
    val tyStan = remember(bitmap) { mutableFloatStateOf(0f) }
    val zoom by zoomStan
    val tx by txStan
    val ty by tyStan

    // Placement of the picture fitted into the view, before zoom and pan.
    fun baza(): FloatArray =
        obrazZRamkaBaza(bitmap, widok)

    // Current placement of the picture: x, y, width, height.
    fun biezacy(): FloatArray {
        val wymiary = baza()
        // Zoom scales both the fitted offset and the fitted size, then the pan is added. For
        // example, a base of (10, 20, 100, 50) with zoom 2 and tx 5 gives x = 25 and width = 200.
        val z = zoom
        return floatArrayOf(
            tx + wymiary[0] * z,
            ty + wymiary[1] * z,
            wymiary[2] * z,
            wymiary[3] * z,
        )
    }

    val miara = biezacy()
    // A touch radius of 32 dp, converted to pixels and passed to the drag handler.
    val przyUchwyt = with(gestosc) { 32.dp.toPx() }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { widok.value = it }
            .pointerInput(bitmap, widok.value) {
                // Each gesture gets the state objects, so the handler reads current values and
                // writes changes back, which triggers recomposition.
                val gesty = ZrzutObrazGesty(przyUchwyt, gestosc, bitmap, widok, txStan, zoomStan, tyStan)
                awaitEachGesture { with(gesty) { invoke() } }
            },
    ) {
        val (rx, ry, rw, rh) = miara.toList()
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(rx.roundToInt(), ry.roundToInt()),
            dstSize = IntSize(rw.roundToInt(), rh.roundToInt()),
        )

        // Without a frame, only the image is drawn.
        val ramka = ZrzutStan.ramka ?: return@Canvas
        val (l, t, r, b) = ZrzutTekst.rogi(ramka, miara)
        val mgla = Color.Black.copy(alpha = 0.55f)
        // These four strips cover the image above, below, left of and right of the frame.
        drawRect(mgla, Offset(rx, ry), Size(rw, t - ry))
        drawRect(mgla, Offset(rx, b), Size(rw, ry + rh - b))
        drawRect(mgla, Offset(rx, t), Size(l - rx, b - t))
        drawRect(mgla, Offset(r, t), Size(rx + rw - r, b - t))
        drawRect(POMARANCZ, Offset(l, t), Size(r - l, b - t), style = Stroke(width = 3.dp.toPx()))
        val promien = 11.dp.toPx()
        for ((cx, cy) in listOf(l to t, r to t, l to b, r to b)) {
            drawCircle(Color.White, radius = promien, center = Offset(cx, cy))
            drawCircle(POMARANCZ, radius = promien, center = Offset(cx, cy), style = Stroke(3.dp.toPx()))
        }
    }
}

/** Placement of the picture fitted into the view [pole], before zoom and pan: x, y, width, height. */
internal fun obrazZRamkaBaza(obraz: ImageBitmap, pole: MutableState<IntSize>): FloatArray =
    ZrzutTekst.dopasuj(pole.value.width.toFloat(), pole.value.height.toFloat(), obraz.width, obraz.height)

/** Current placement of the picture: the fitted placement zoomed by [z] and panned by [tx], [ty]. */
internal fun obrazZRamkaBiezacy(
    obraz: ImageBitmap, pole: MutableState<IntSize>,
    tx: MutableFloatState, z: MutableFloatState, ty: MutableFloatState,
): FloatArray {
    val b = obrazZRamkaBaza(obraz, pole)
    val s = z.floatValue
    return floatArrayOf(tx.floatValue + b[0] * s, ty.floatValue + b[1] * s, b[2] * s, b[3] * s)
}

/**
 * Converts a pixel offset into fractions of the displayed size. With width 200, a drag of 50 px
 * adds 0.25 to x. Clamping keeps the frame inside the image, and a zero-size placement leaves the
 * frame unchanged instead of dividing by zero.
 */
internal fun przesunRamke(r: ZrzutTekst.Ramka, o: Offset, dop: FloatArray): ZrzutTekst.Ramka =
    if (dop[2] <= 0f || dop[3] <= 0f) r
    else r.copy(
        x = (r.x + o.x / dop[2]).coerceIn(0.0, 1.0 - r.w),
        y = (r.y + o.y / dop[3]).coerceIn(0.0, 1.0 - r.h),
    )
