/*
 * Draws a service tile's content, an icon sized by whether the tile is the main one plus a label
 * on the other tiles, and tells whether a service has more than one tile, which kind media always
 * does.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.Serwis

/**
 * Czy ten serwis ma więcej niż jeden kafelek? Rodzaj `media` ma zawsze.
 */
internal fun Serwis.maWiecej(): Boolean =
    rodzaj == "media" || MediaDane.plytki(rodzaj).size > 1

// ─── Treść kafelka ────────────────────────────────────────────────────────────

@Composable
internal fun TrescPlytki(napis: String, kolor: Color, glowna: Boolean) {
    Column(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A main tile gets a 26 dp icon and no label, while other tiles use 20 dp to leave room
        // for the label below.
        IkonaPlytki(napis, kolor, if (glowna) 26.dp else 20.dp)
        if (!glowna) {
            NapisBezCiecia(krotkiNapis(napis), kolor, 11f)
        }
    }
}
