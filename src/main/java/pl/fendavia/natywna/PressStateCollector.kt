/*
 * Mirrors a stream of interactions into one boolean state: a Press emission sets it true, and any
 * other interaction, such as Release or Cancel, sets it false.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Utrzymuje stan "wcisniety" na podstawie interakcji wciskania/puszczania
internal class PressStateCollector(
    private val wcisniety: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        wcisniety.value = value is PressInteraction.Press
    }
}
