/*
 * Disposal result that calls Dyktowanie.wylacz(), cancelling any recording and dropping the
 * channel.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// Wyłączenie dyktowania przy wychodzeniu z ekranu.
class EkranDyktowaniaWylaczDispose : DisposableEffectResult {
    override fun dispose() = Dyktowanie.wylacz()
}
