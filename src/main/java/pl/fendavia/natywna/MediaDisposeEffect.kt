/*
 * Returned from a DisposableEffect; Compose calls dispose when the effect leaves composition or
 * its keys change, resetting shared MediaStan fields.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// Porzadkowanie przy zejsciu z ekranu: `pisze` wraca do false, pole zapytania jest zerowane.
class MediaDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        MediaStan.pisze = false
        MediaStan.poleQ = null
    }
}
