/*
 * A one-line label that is never cut: when it does not fit its width, the font shrinks in half-sp
 * steps down to minSp, and the text is drawn only once the size fits, so no cut frame shows.
 */
package pl.fendavia.natywna

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** Napis w jednej linii; za długi zmniejsza czcionkę od [sp] do [minSp] zamiast się ucinać. */
@Composable
fun NapisBezCiecia(
    tekst: String,
    kolor: Color,
    sp: Float = 14f,
    minSp: Float = sp * 0.7f,
    weight: FontWeight = FontWeight.Medium,
    modifier: Modifier = Modifier,
) {
    // Start again from the full size whenever the text or the size changes.
    var rozmiar by remember(tekst, sp) { mutableFloatStateOf(sp) }
    var gotowe by remember(tekst, sp) { mutableStateOf(false) }
    Text(
        tekst,
        modifier.drawWithContent { if (gotowe) drawContent() },
        color = kolor,
        fontSize = rozmiar.sp,
        fontWeight = weight,
        textAlign = TextAlign.Center,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { w ->
            if (w.didOverflowWidth && rozmiar > minSp) rozmiar = (rozmiar - 0.5f).coerceAtLeast(minSp)
            else gotowe = true
        },
    )
}
