/*
 * Small Compose pieces for the media screen: a square tappable icon tile, a one-line slider header
 * ending in an info button. Colours come from Kawa and shapes from Wzor,
 * and the tile also reads Pilot's route and connection text.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Droga

@Composable
internal fun KostkaIkony(ik: String?, klik: () -> Unit) {
    Box(modifier = Modifier.size(44.dp).kosteczka(Kawa.kartaMocna, Wzor.przycisk(44.dp)).klikMedii(klik), contentAlignment = Alignment.Center) {
        if (ik == null) {
            // With no icon name the home icon is shown; its accent is Kawa.ok only when polaczenie
            // equals exactly "Połączono", any other text gives Kawa.blad.
            IkonaDomu(Kawa.tekst, 26.dp, Pilot.droga == Droga.TUNEL, if (Pilot.polaczenie == "Połączono") Kawa.ok else Kawa.blad)
        } else {
            Ik(ik, Kawa.tekst, rozmiar = 20.dp)
        }
    }
}

@Composable
internal fun NaglowekSuwaka(ik: String, napis: String, info: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().height(36.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Ik(ik, Kawa.tekstCichy, rozmiar = 20.dp)
        // weight(1f) gives the label the leftover width so the info icon stays at the right end;
        // long labels are cut to one line, not wrapped.
        Text(text = napis, modifier = Modifier.padding(start = 4.dp).weight(1f), fontSize = 14.sp, color = Kawa.tekstCichy, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
        // The offset moves only the drawn icon, not its slot in the row.
        IkonaInfo(Modifier.offset(x = 8.dp), info)
    }
}
