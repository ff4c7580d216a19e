/*
 * This disposal clears KlawBober's target and modifiers only if the target still equals cel, so a
 * newer target is left in place.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

private class KlawiaturaUstawienDispose(private val cel: KlawCel) : DisposableEffectResult {
    override fun dispose() {
        if (KlawBober.cel == cel) {
            KlawBober.cel = null
            KlawBober.mody = emptySet()
        }
    }
}
