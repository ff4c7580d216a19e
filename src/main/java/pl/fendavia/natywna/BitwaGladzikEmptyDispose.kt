/*
 * A dispose result with no body, for effects that have nothing to release.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

class BitwaGladzikEmptyDispose : DisposableEffectResult {
    override fun dispose() {}
}
