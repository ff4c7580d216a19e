/*
 * Provides a DisposableEffectResult whose dispose call has no effect.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// nic do wyrejestrowania
private class ZyroskopPusty : DisposableEffectResult {
    override fun dispose() = Unit
}
