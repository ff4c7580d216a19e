/*
 * Counterpart of przyciskStrzaluObsluga. Without it, removing the button mid-press would leave
 * strzal(true) as the last call.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Kończy strzał, gdy przycisk znika z drzewa, a był jeszcze wciśnięty. */
internal class PrzyciskStrzaluZwolnij(private val wcisniety: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        if (wcisniety.value) KontrolerFps.strzal(false)
    }
}
