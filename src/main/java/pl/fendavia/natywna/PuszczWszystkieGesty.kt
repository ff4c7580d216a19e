package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

class PuszczWszystkieGesty : DisposableEffectResult {
    /**
     * Releases all gestures held in Sterowanie.gesty.
     */
    override fun dispose() { Sterowanie.gesty.puscWszystko() }
}
