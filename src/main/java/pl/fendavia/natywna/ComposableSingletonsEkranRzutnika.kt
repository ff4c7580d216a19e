/*
 * Holds one lambda that draws the "volume-x" icon at 24dp in the colour the caller passes.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEkranRzutnika {
    @JvmField
    var ikonaWyciszenia: @Composable (Color) -> Unit = { kolor ->
        Ik("volume-x", kolor, rozmiar = 24.dp)
    }
}
