/*
 * Effect cleanup that calls MenuZazn.hide() when the effect is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

class PoleTekstuMenuDispose : DisposableEffectResult {
    override fun dispose() {
        MenuZazn.hide()
    }
}
