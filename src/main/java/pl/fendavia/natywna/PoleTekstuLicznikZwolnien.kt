/*
 * Collects an interaction flow and bumps the shared counter once per finished press; other
 * interactions, including cancelled presses, leave it unchanged.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Zwiększa licznik przy każdym zwolnieniu nacisku.
internal class PoleTekstuLicznikZwolnien(private val schowaj: MutableState<Int>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) schowaj.value += 1
    }
}
