/*
 * Compose calls dispose when the effect leaves; the flag is cleared before koniec runs.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Przy usunieciu padu wylacza i konczy fakture logo. */
class PadFakturaDispose : DisposableEffectResult {
    override fun dispose() {
        FakturaLogo.aktywne = false
        FakturaLogo.koniec()
    }
}
