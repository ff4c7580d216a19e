/*
 * Disposal result that sets Reszta.tasma to false when its effect leaves composition.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// Wyłączenie taśmy przy wychodzeniu z ekranu.
class EkranDyktowaniaTasmaDispose : DisposableEffectResult {
    override fun dispose() {
        Reszta.tasma = false
    }
}
