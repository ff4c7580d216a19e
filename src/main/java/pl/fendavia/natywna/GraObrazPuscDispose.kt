/*
 * On leaving composition, calls GraObraz.pusc; the effect is keyed by Unit, so it never restarts.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun GraObraz.PuscDispose() {
    DisposableEffect(Unit) {
        onDispose { GraObraz.pusc() }
    }
}
