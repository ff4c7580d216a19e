/*
 * When this composable leaves composition, marks the pad hidden on both the controller and
 * GraObraz.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun PadWidocznyOffDispose(kontroler: KontrolerFps) {
    DisposableEffect(Unit) {
        onDispose {
            kontroler.padWidoczny = false
            GraObraz.padWidoczny = false
        }
    }
}
