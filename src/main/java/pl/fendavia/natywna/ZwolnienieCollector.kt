/*
 * Finishes list drags that the gesture handler did not claim: when the Boolean flow turns false,
 * the list snaps to its nearest tile.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

class ZwolnienieCollector(
    private val palec: BooleanArray,
    private val stan: LazyListState,
    private val krokPx: Float,
    private val lista: List<Pair<String, String>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Acts only on a list-started drag (palec[1]) that obslugaGestow did not own (palec[0]),
        // and clears palec[1] so it runs once.
        if (!value && palec[1] && !palec[0]) {
            palec[1] = false
            wybierzSrodek(lista, pozycja(stan, krokPx).roundToInt())
        }
    }
}
