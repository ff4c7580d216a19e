/*
 * Renders one token from a clipboard-zone list as a compact row whose colors depend on whether it
 * is selected. Both the background and the text colors are picked from the same wybrany flag.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pl.fendavia.lacze.StrefySchowka

// Draws one token (Zeton) as a row with an icon and a column of name and description text.
@Composable
internal fun ZetonWyglad(zeton: Zeton, wybrany: Boolean) {
    // When selected, both name and description take Kawa.naAkcencie to match the Kawa.akcent
    // background chosen below.
    val kolorTekstu = if (wybrany) Kawa.naAkcencie else Kawa.tekst
    val kolorOpisu = if (wybrany) Kawa.naAkcencie else Kawa.tekstCichy
    // Height is at least 48dp and width at most 220dp, so long names are cut off instead of
    // widening the row. kosteczka gets true as its third argument only when the token is not
    // selected.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(max = 220.dp)
            .kosteczka(
                if (wybrany) Kawa.akcent else Kawa.kartaMocna,
                Wzor.przycisk(48.dp),
                !wybrany,
            )
            .padding(start = 10.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the SCHOWEK kind gets the "clipboard" icon; every other rodzaj falls back to
        // "file".
        Ik(
            if (zeton.rodzaj == StrefySchowka.Rodzaj.SCHOWEK) "clipboard" else "file",
            kolorTekstu, rozmiar = 20.dp,
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The name is shortened by krotkaNazwa, then kept to one unwrapped line and clipped at
            // the row's width cap rather than ellipsized.
            Text(
                StrefySchowka.krotkaNazwa(zeton.nazwa),
                color = kolorTekstu, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Clip,
            )
            // An empty opis drops the second line, leaving only the name, centered within the 48dp
            // minimum height.
            if (zeton.opis.isNotEmpty()) {
                Text(
                    zeton.opis, color = kolorOpisu, fontSize = 11.5.sp,
                    maxLines = 1, softWrap = false,
                )
            }
        }
    }
}
