/*
 * Draws the overlay shown while a button is being dragged: a delete bar and a floating preview of
 * the dragged button, both read from shared state in Przestaw. Nothing is drawn while Przestaw.z
 * is null. The bar's bounds are written back into Przestaw.kosz after each placement.
 * Przestaw.naKoszu switches both the bar and the preview to the error color. The private wolne
 * decides whether a bar position clears the dragged set's frame.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun WarstwaPrzestawiania() {
    if (Przestaw.z == null) return
    val gestosc = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wysokoscEkranu = constraints.maxHeight.toFloat()
        // km equals the bar's 64dp height from its size modifier, and ks is the 40dp gap kept
        // between the bar and the frame.
        val km = with(gestosc) { 64.dp.toPx() }
        val ks = with(gestosc) { 40.dp.toPx() }
        // pasek usuwania ustawiony tak, by nie zasłaniał ramki przestawianego zestawu
        val y = Przestaw.ramki[Przestaw.zestaw?.klucz ?: "pad"]
        // The first choice sits near the bottom, with its lower edge 110dp above the screen edge.
        var boY = wysokoscEkranu - with(gestosc) { 110.dp.toPx() } - km
        if (!wolne(y, km, ks, boY)) {
            val u = with(gestosc) { 96.dp.toPx() }
            if (wolne(y, km, ks, u)) {
                boY = u
            } else if (y != null && y.top > wysokoscEkranu - y.bottom) {
                boY = ((y.top - km) / 2f).coerceAtLeast(0f)
            } else if (y != null) {
                // The bar is centred in the space below the frame and capped so its lower edge
                // stays on screen.
                boY = (y.bottom + (wysokoscEkranu - y.bottom - km) / 2f).coerceAtMost(wysokoscEkranu - km)
            }
        }
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(0, boY.roundToInt()) }
                .size(180.dp, 64.dp)
                .onGloballyPositioned { Przestaw.kosz = it.boundsInRoot() }
                .background(if (Przestaw.naKoszu) Kawa.blad else Kawa.wyspa, Wzor.karta),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                tr("Usuń", "Delete"),
                color = if (Przestaw.naKoszu) Kawa.naKolorze else Kawa.wyspaTekst,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // podgląd przestawianego przycisku w bieżącym położeniu
        val (szer, wys) = Przestaw.rozmiar
        Box(
            Modifier
                .offset { Przestaw.gdzie.round() }
                .size(with(gestosc) { szer.toDp() }, with(gestosc) { wys.toDp() })
                .graphicsLayer {
                    scaleX = 1.06f
                    scaleY = 1.06f
                    shadowElevation = 18f
                    shape = Wzor.przycisk()
                    clip = true
                }
                .background(if (Przestaw.naKoszu) Kawa.blad else Kawa.akcent, Wzor.przycisk()),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                Przestaw.napis,
                modifier = Modifier.padding(horizontal = 3.dp),
                color = if (Przestaw.naKoszu) Kawa.naKolorze else Kawa.naAkcencie,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// czy pasek na wysokości boY, z odstępem ks, nie nachodzi na ramkę y
private fun wolne(
    y: Rect?,
    km: Float,
    ks: Float,
    boY: Float,
) = y == null || km + boY + ks <= y.top || boY - ks >= y.bottom
