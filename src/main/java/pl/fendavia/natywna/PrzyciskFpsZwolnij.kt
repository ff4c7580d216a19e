/*
 * Disposal counterpart of przyciskFpsObsluga. If the button is removed mid-press, the cancelled
 * loop never sees the release, so the end callback fires here.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Kończy wciśnięcie, gdy przycisk znika z drzewa, a był jeszcze wciśnięty. */
internal class PrzyciskFpsZwolnij(
    private val wcisniety: MutableState<Boolean>,
    private val koniecTeraz: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (wcisniety.value) koniecTeraz.value()
    }
}
