/*
 * Clears Sterowanie.wyspaUkryta whenever true arrives; false values change nothing, so collecting
 * never hides the island.
 */
package pl.fendavia.natywna

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] odkrywający wyspę ([Sterowanie.wyspaUkryta] = false), gdy przyjdzie wartość true.
 */
internal object WyspaUkrytaCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) Sterowanie.wyspaUkryta = false
    }
}
