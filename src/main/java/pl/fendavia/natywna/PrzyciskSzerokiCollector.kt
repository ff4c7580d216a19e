/*
 * Turns a stream of interactions into a pressed flag for a button's appearance.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PrzyciskSzerokiCollector(
    private val wcisniety: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Any interaction other than a press sets the flag to false, including releases, cancels
        // and unrelated kinds.
        wcisniety.value = value is PressInteraction.Press
    }
}
