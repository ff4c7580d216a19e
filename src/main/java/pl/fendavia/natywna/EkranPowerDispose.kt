/*
 * Ends PowerStan editing when the Compose effect holding this result is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

private class EkranPowerDispose : DisposableEffectResult {
    override fun dispose() { PowerStan.koniecEdycji() }
}
