/*
 * Disposal result that clears Reszta.prowadz when the effect leaves.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

internal class TasmaRestyDispose : DisposableEffectResult {
    override fun dispose() {
        Reszta.prowadz = null
    }
}
