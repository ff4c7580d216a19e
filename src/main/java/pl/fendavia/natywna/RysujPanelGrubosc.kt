/*
 * Renders the brush settings strip of the drawing tool: two sliders edit the stroke width and
 * opacity held in Opcje, and a swatch beside them previews the stroke as it will be drawn.
 * Dragging a slider writes the Opcje field directly, so the preview recomposes at once, while
 * Opcje.zapisz persists the value only when the drag ends. When the eraser colour is selected, the
 * opacity slider is disabled and the preview is shown fully opaque.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Rysunek

private val TUSZ = Color(0xFF1B1B1B)  // ciemny tusz
@Composable
internal fun PanelGrubosc(modifier: Modifier) {
    val suwak = SliderDefaults.colors(
        thumbColor = Kawa.akcent,
        activeTrackColor = Kawa.akcent,
        inactiveTrackColor = Kawa.linia
    )
    // The eraser is one of the colour indices rather than a separate mode, so this single
    // comparison drives the dimmed icon, the disabled slider and the opaque preview.
    val gumka = Opcje.rysKolor == Rysunek.GUMKA
    Row(
        modifier = modifier.pasekNaKartce().padding(start = 14.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Ik("pencil", Kawa.tekst, rozmiar = 18.dp)
                // Slider floats are truncated and then clamped, so 12.7 becomes 12 and anything
                // above 80 becomes 80.
                SuwakUst(Opcje.rysGrubosc.toFloat(), { Opcje.rysGrubosc = it.toInt().coerceIn(2, 80) }, Modifier.weight(1f), zakres = 2f..80f,
                         koniec = { Opcje.zapisz("rysGrubosc", Opcje.rysGrubosc.toDouble()) })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Ik("eye", if (gumka) Kawa.tekstCichy.copy(alpha = 0.35f) else Kawa.tekst, rozmiar = 18.dp)
                SuwakUst(Opcje.rysKrycie.toFloat(), { Opcje.rysKrycie = it.toInt().coerceIn(10, 100) }, Modifier.weight(1f),
                         wlaczony = !gumka, zakres = 10f..100f,
                         koniec = { Opcje.zapisz("rysKrycie", Opcje.rysKrycie.toDouble()) })
            }
        }
        // podgląd: rzeczywiście narysowana plama
        val gestoscEkr = LocalDensity.current
        // gruboscNaEkranie gives a pixel width, and converting it with the current density makes
        // the swatch match the drawn stroke on this screen.
        val gr = with(gestoscEkr) { RysujStan.gruboscNaEkranie(Opcje.rysGrubosc).toDp() }
        // Eraser strokes preview at full strength whatever opacity is stored.
        val krPodglad = if (gumka) 100 else Opcje.rysKrycie
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(Color.White),
                contentAlignment = Alignment.Center) {
                // The swatch is clamped between 1 dp and its 48 dp frame, so very thick brushes
                // fill the frame instead of overflowing it; the alpha is the percent over 100, so
                // 40 gives 0.4.
                Box(modifier = Modifier.size(gr.coerceIn(1.dp, 48.dp)).clip(CircleShape)
                        .background(KOLORY[Opcje.rysKolor].copy(alpha = krPodglad.toFloat() / 100f))
                        .border(BorderStroke(0.5.dp, TUSZ.copy(alpha = 0.25f)), CircleShape))
            }
            // The label shows the same percent as the swatch, so it reads 100% while erasing.
            Text("$krPodglad%", color = Kawa.tekst, fontSize = 13.sp)
        }
    }
}
