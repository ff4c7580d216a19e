/*
 * Composable typing area: a field that grows from 52 to 120 dp, a fixed-height row of four
 * weighted buttons, and a key panel below. One remembered flag, flipped by the last button,
 * decides whether that panel is composed.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Pole pisania: pole tekstu, przyciski Wklej / Na komp. / Wyczysc i rozwijane klawisze. */
@Composable
fun PolePisania(modifier: Modifier) {
    // Starts hidden; remember keeps the flag across recompositions but not across configuration
    // changes.
    var klawiszeWidoczne by remember { mutableStateOf(false) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Duze pole: wysokosc od 52 do 120 dp.
        PoleTekstu(
            Modifier.fillMaxWidth().heightIn(min = 52.dp, max = 120.dp)
                .kosteczka(Kawa.karta, Wzor.karta)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            true,
        )
        // Weights total 4.2, so after three 6 dp gaps "Na komp." gets 1.3/4.2, about 31% of the
        // remaining width.
        Row(
            modifier = Modifier.fillMaxWidth().height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MalyPrzycisk("Wklej", Modifier.weight(1.1f), kostka = true) { Pole.wklejZTelefonu() }
            MalyPrzycisk("Na komp.", Modifier.weight(1.3f), kostka = true) {
                // Sends the two key names in this order, and only then calls Pole.odNowa.
                Sterowanie.keys(listOf("ctrl", "v")); Pole.odNowa()
            }
            MalyPrzycisk("Wyczyść", Modifier.weight(1.1f), kostka = true) { Pole.wyczysc() }
            // The icon shows chevron-down while the panel is open; each tap flips the flag, which
            // recomposes and adds or removes KlawiszePisania.
            MalyPrzycisk(tr("Klawisze", "Keys"), Modifier.weight(0.7f),
                ikona = if (klawiszeWidoczne) "chevron-down" else "chevron-up",
                kostka = true) { klawiszeWidoczne = !klawiszeWidoczne }
        }
        // Panel klawiszy widoczny po rozwinieciu przycisku "Klawisze".
        if (klawiszeWidoczne) KlawiszePisania()
    }
}
