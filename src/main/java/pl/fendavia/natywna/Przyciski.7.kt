/*
 * Exposes a slot-surface composable that just forwards to KafelSuwaka, plus a private modifier
 * that paints a dashed outline behind content, as a rounded rectangle or a circle inset by half
 * the stroke width.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.min
import pl.fendavia.lacze.Slot

// powierzchnia slotu na siatce — rysowana przez KafelSuwaka
@Composable
fun SuwakSlotu(
    slot: Slot,
    modifier: Modifier,
    przestawiany: Boolean,
) = KafelSuwaka(slot, modifier, przestawiany)

// rysuje przerywaną obwódkę — kształt WEDŁUG FIGURY (prostokąt z zaokrąglonymi
// rogami albo okrąg), wsunięta o pół grubości, żeby nie wychodziła poza obrys
// kształtu. Grubość 2dp, kreski 6dp / przerwy 5dp, płaskie końcówki
internal fun Modifier.przerywana(kolor: Color, promien: Float, kolowy: Boolean = false): Modifier =
    drawBehind {
        val grubosc = 2.dp.toPx()
        // Intervals alternate drawn and gap: 6dp on, then 5dp off, repeating.
        val kreska = PathEffect.dashPathEffect(
            floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
        val pociag = Stroke(width = grubosc, cap = StrokeCap.Butt, pathEffect = kreska)
        if (kolowy) {
            // The shorter side sets the radius, so a 100x60 px box with a 4 px stroke gives 30 - 2
            // = 28 px.
            drawCircle(
                kolor,
                radius = min(size.width, size.height) / 2f - grubosc / 2f,
                style = pociag)
        } else {
            // Shifting by half the stroke and shrinking by a whole stroke keeps the outer edge on
            // the bounds; promien is read as dp.
            drawRoundRect(
                kolor,
                topLeft = Offset(grubosc / 2f, grubosc / 2f),
                size = Size(size.width - grubosc, size.height - grubosc),
                cornerRadius = CornerRadius(promien.dp.toPx()),
                style = pociag)
        }
    }
