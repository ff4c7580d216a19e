/*
 * A DisposableEffect result that releases every held key when the effect leaves composition.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Wyjscie z zakladki Gry puszcza kazdy klawisz jeszcze trzymany. */
class TrybGierWylacz : DisposableEffectResult {
    override fun dispose() = Sterowanie.puscWszystko()
}
