/*
 * Stops the RzutnikBt search when the owning Compose effect is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

class ZatrzymajSzukanieBt : DisposableEffectResult {
    override fun dispose() { RzutnikBt.szukajStop() }
}
