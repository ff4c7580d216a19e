/*
 * On leaving composition, reports the button with this role as released if it was still held when
 * removed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

@Composable
private fun przyciskPadaDispose(rola: String, wcisniety: MutableState<Boolean>) {
    DisposableEffect(Unit) {
        onDispose { if (wcisniety.value) GraObraz.przycisk(rola, false) }
    }
}
