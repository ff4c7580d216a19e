/*
 * Builds two strips for the drawing tools in Compose: an opacity slider and a row of colour
 * swatches. Both read their current value from Opcje. The slider sends each move to RysujStan.alfa
 * and saves only when the drag ends. A swatch tap stores its palette index, saves it at once and
 * then calls zamknij.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun Suwak(
    modifier: Modifier,
) {
    Row(
        modifier = modifier.pasekNaKartce().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik("blend", Kawa.tekst)
        // The 15..100 range keeps opacity from reaching zero. The float is cut down by toInt, so
        // 57.8 becomes 57. Saving waits for koniec, so storage is written once per drag,
        // not on every move.
        SuwakUst(
            wartosc = Opcje.rysAlfa.toFloat(),
            ustaw = { RysujStan.alfa(it.toInt()) },
            modifier = Modifier.weight(1f),
            zakres = 15f..100f,
            koniec = { RysujStan.alfaZapisz() },
        )
        // The fixed 46dp width keeps the slider from resizing as the label grows from "15%" to
        // "100%".
        Text(
            text = "${Opcje.rysAlfa}%",
            color = Kawa.tekst,
            fontSize = 15.sp,
            modifier = Modifier.width(46.dp),
        )
    }
}

@Composable
internal fun PanelKolor(
    modifier: Modifier,
    zamknij: () -> Unit,
) {
    Row(
        modifier = modifier.pasekNaKartce().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KOLORY.forEachIndexed { i, c ->
            val wybrany = Opcje.rysKolor == i
            // When selected, the outer 34dp circle is filled with the accent colour. It shows as a
            // 4dp ring around the 26dp swatch inside it.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(if (wybrany) Kawa.akcent else Color.Transparent)
                    .clickable {
                        Opcje.rysKolor = i
                        // The index is saved as a Double, converted from the Int.
                        Opcje.zapisz("rysKolor", i.toDouble())
                        zamknij()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(c)
                        .border(
                            BorderStroke(1.dp, Kawa.tekst.copy(alpha = 0.55f)),
                            CircleShape,
                        ),
                )
            }
        }
    }
}
