/*
 * Shows a row of three icon-and-label actions for a drawing: save, open and clear. Save and clear
 * are enabled only while the drawing is not empty. Each action ends by calling the close callback,
 * passing "otworz" for open and null otherwise. Pozycja draws one action and dims it and blocks
 * clicks when disabled.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Rysunek

// Panel with the save, open and clear actions, and the single clickable item used in it.
@Composable
internal fun PanelWiecej(modifier: Modifier, rysunek: Rysunek, zamknij: (coIndeks: String?) -> Unit) {
    RysujStan.wersja
    val context = LocalContext.current
    Row(
        modifier
            .pasekNaKartce()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        Pozycja("save", tr("Zapisz", "Save"), !rysunek.pusta) {
            // Saves before closing the panel, with null telling the caller nothing follows.
            RysujStan.zapisz(context, rysunek); zamknij(null)
        }
        Pozycja("folder-open", tr("Otwórz", "Open")) { zamknij("otworz") }
        Pozycja("trash-2", tr("Wyczyść", "Clear"), !rysunek.pusta) {
            RysujStan.wyczysc(rysunek); zamknij(null)
        }
    }
}

@Composable
private fun Pozycja(ikona: String, napis: String, czynny: Boolean = true, klik: () -> Unit) {
    // A disabled item uses the muted text colour at 35% alpha, so it still shows but reads as
    // inactive.
    val kolor = if (czynny) Kawa.tekst else Kawa.tekstCichy.copy(alpha = 0.35f)
    // The clip comes before clickable, so the press ripple stays inside the rounded corners, and
    // the padding after it is part of the touch area.
    Column(
        Modifier
            .width(62.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = czynny, onClick = { klik() })
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ik(ikona, kolor)
        // A single line keeps labels from wrapping inside the fixed 62 dp width.
        Text(napis, color = kolor, fontSize = 12.sp, maxLines = 1)
    }
}
