/*
 * Disposal result tied to one CelPiszacy instance.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// Zwalnia cel w KlawBober tylko, jeśli to wciąż nasz cel.
class ZwolnijCel(private val cel: CelPiszacy) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: if another target took over, its binding and modifiers stay untouched.
        if (KlawBober.cel === cel) { KlawBober.cel = null; KlawBober.mody = emptySet() }
    }
}
