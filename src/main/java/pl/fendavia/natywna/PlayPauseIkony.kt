/*
 * Lays out the "play" and "pause" entries side by side in one row, both with the caller's colour
 * and a 20 dp size.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayPauseIkony(kolor: Color) {
    // Keeps a 2 dp gap between the two and centres them vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik(nazwa = "play", kolor = kolor, rozmiar = 20.dp)
        Ik(nazwa = "pause", kolor = kolor, rozmiar = 20.dp)
    }
}
