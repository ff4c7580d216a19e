/*
 * Draws a 34 dp row with a toggle arrow and, when pinezka is set, a pin button;
 * taps go to rosnieZwin, rosnieUstaw and przypnijWyspe.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Wiersz strzalki karty: strzalka przelacza rozwiniecie, po prawej opcjonalny przycisk pineski.
@Composable
internal fun kartaRosnieContent(gora: Boolean, rozwiniete: Boolean, pinezka: Boolean) {
    // The row shifts 4 dp up when gora is true and 4 dp down otherwise.
    Box(
        Modifier.fillMaxWidth().height(34.dp)
            .offset(y = if (gora) (-4).dp else 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The flag is inverted when gora is true, so gora=true with rozwiniete=false passes true;
        // keying remember on rozwiniete rebuilds the lambda, so a tap collapses when expanded and
        // otherwise calls rosnieUstaw(2).
        StrzalkaRosnie(
            Modifier.align(Alignment.Center),
            if (gora) !rozwiniete else rozwiniete,
            gora,
            remember(rozwiniete) { { if (rozwiniete) rosnieZwin() else rosnieUstaw(2) } },
        )

        if (pinezka) {
            // Remember without keys keeps one lambda across recompositions.
            val onClick = remember { { przypnijWyspe() } }
            // The outer 64 by 34 dp box is the tap area, with no press indication, while the inner
            // 40 by 22 dp box holds the visible pin.
            Box(
                modifier = Modifier.align(Alignment.CenterEnd).size(64.dp, 34.dp)
                    .clickable(interactionSource = null, indication = null, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = strzalkaWysuwana(modifier = Modifier.size(40.dp, 22.dp)), contentAlignment = Alignment.Center,
                ) { Pineska(14.dp) }
            }
        }
    }
}
