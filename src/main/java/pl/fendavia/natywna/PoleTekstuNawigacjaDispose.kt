/*
 * Effect cleanup that clears the zaznacz and slowo flags of Sterowanie.Nawigacja when the effect
 * leaves.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

class PoleTekstuNawigacjaDispose : DisposableEffectResult {
    override fun dispose() {
        Sterowanie.Nawigacja.zaznacz = false
        Sterowanie.Nawigacja.slowo = false
    }
}
