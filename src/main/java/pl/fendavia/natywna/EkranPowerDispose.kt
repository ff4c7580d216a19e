/*
 * Ends PowerStan editing when the Compose effect holding this result is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

internal class EkranPowerDispose : DisposableEffectResult {
    override fun dispose() { PowerStan.koniecEdycji() }
}
