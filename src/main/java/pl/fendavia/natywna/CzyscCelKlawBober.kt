/*
 * Effect result that, on disposal, clears the keyboard target and its modifiers.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

internal class CzyscCelKlawBober : DisposableEffectResult {
    override fun dispose() {
        // sprzatamy tylko gdy cel klawiatury to wciaz cel z MediaStan
        if (KlawBober.cel == MediaStan.klawCel) {
            KlawBober.cel = null
            // Modifiers are reset along with the target, so none carry over.
            KlawBober.mody = emptySet()
        }
    }
}
