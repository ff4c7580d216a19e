/*
 * Clears the keyboard target and modifiers on dispose, but only while the target is still
 * Pusc.klawCel.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Zwalnia cel klawiatury, ale tylko gdy nadal jest nim pole Puść. */
class KlawCelZwolnienie : DisposableEffectResult {
    override fun dispose() {
        if (KlawBober.cel === Pusc.klawCel) { KlawBober.cel = null; KlawBober.mody = emptySet() }
    }
}
