/*
 * On leaving composition, recentres the directional pad if it was tilted, sending to the game only
 * when the pad reports a change.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

@Composable
private fun krzyzakPadaDispose(wychyl: MutableState<Offset>) {
    DisposableEffect(Unit) {
        onDispose {
            if (wychyl.value != Offset.Zero && GraObraz.pad.krzyzak(0f, 0f, 1f)) GraObraz.slij()
        }
    }
}
