/*
 * Keeps two composable lambdas for the remote screen. The first runs inside animated visibility
 * and shows PasekProgramu with 8dp of space above it. The second builds a narrow side panel that
 * holds PrzyciskiNadPadem.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEkranPilot {
    @JvmField
    var pasekProgramu: @Composable AnimatedVisibilityScope.() -> Unit = {
            PasekProgramu(
                Modifier
                    .padding(top = 8.dp)
            )
        }
    /**
     * Order of modifiers matters here. Clipping comes before the background so the card colour
     * stays inside Wzor.wyspa. Padding comes after verticalScroll, so the 4dp inset scrolls with
     * the content and the frame stays fixed.
     */
    @JvmField
    var panelPrzyciskow: @Composable () -> Unit = {
            Column(
                modifier = Modifier
                    .width(124.dp)
                    .fillMaxHeight()
                    .clip(Wzor.wyspa)
                    .background(Kawa.karta)
                    .krawedzMetalu(Wzor.wyspa)
                    .verticalScroll((rememberScrollState()))
                    .padding(4.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Asks for the buttons in two rows so they fit the 124dp panel width.
                PrzyciskiNadPadem(Modifier.fillMaxWidth(), maxRzedow = 2)
            }
        }
}
