/*
 * When this composable leaves composition and a touch still holds the stick, it releases the stick
 * so the game does not keep its last tilt.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

@Composable
private fun GalkaPadaDispose(
    lewa: Boolean,
    srodek: MutableState<Offset?>,
    wychyl: MutableState<Offset>,
) {
    DisposableEffect(Unit) {
        onDispose { if (srodek.value != null) galkaPadaPusc(lewa, srodek, wychyl) }
    }
}
