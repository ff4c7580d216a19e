/*
 * Compose calls dispose when the effect leaves, and it only resets Reszta.tasma.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Przy usunieciu padu zamyka tasme. */
class PadTasmaDispose : DisposableEffectResult {
    override fun dispose() {
        Reszta.tasma = false
    }
}
