/*
 * On disposal, clears KlawBober's target and mody only while cel is still the current target, so a
 * newer target survives; trybCel is always restored.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

internal class PrzyciskiOknoWyboruDispose(
    private val cel: WyborKlaw,
    private val trybBylo: ((String) -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        if (KlawBober.cel === cel) {
            KlawBober.cel = null
            KlawBober.mody = emptySet()
        }
        KlawBober.trybCel = trybBylo
    }
}
