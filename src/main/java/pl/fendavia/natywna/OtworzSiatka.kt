/*
 * Shows a small muted section heading and a four-column grid of tiles for OtwPozycja items. Each
 * tile gets its name and its icon from OtworzStan.ikona. A tap calls OtworzStan.otworz with the
 * item, and a long press calls Sterowanie.wibruj and then stores the item in ScenyStan.menuDla.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.OtwPozycja

/**
 * Secondary heading in the muted text colour, with 4 dp of top padding.
 */
@Composable
fun Naglowek2(t: String) = Text(
    t,
    modifier = Modifier.padding(top = 4.dp),
    color = Kawa.tekstCichy,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold
)

// Lays the items out in rows of four; short rows are padded with empty cells.
@Composable
internal fun Siatka(pozycje: List<OtwPozycja>) {
    // The last chunk is short when the count isn't a multiple of four: 10 items give rows of 4, 4
    // and 2, and an empty list draws nothing.
    pozycje.chunked(4).forEach { wiersz ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            wiersz.forEach { p ->
                Kafel(
                    nazwa = p.nazwa, obraz = OtworzStan.ikona(p),
                    modifier = Modifier.weight(1f),
                    stuk = remember(p) { { OtworzStan.otworz(p) } },
                    przytrzymanie = remember(p) {
                        {
                            Sterowanie.wibruj(20); ScenyStan.menuDla = p
                        }
                    }
                )
            }
            // Each filler has the same weight as a tile, so tiles in a short row stay as wide as
            // in full rows; a row of 2 gets 2 fillers.
            repeat(4 - wiersz.size) { Box(Modifier.weight(1f)) }
        }
    }
}
