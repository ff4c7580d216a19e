/*
 * Wraps its constructor values in a pointer input handler that hands every one of them, unchanged
 * and in order, to pastylkaPulpituGesty for each gesture.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PastylkaPulpituPointerHandler(
    private val kolo: StanKola,
    private val okienkoS: State<(Boolean) -> Unit>,
    private val trybS: State<(String) -> Unit>,
    private val gasnie: Array<Job?>,
    private val zakres: CoroutineScope,
    private val aktywna: MutableState<Boolean>,
    private val pad: Float,
    private val el: Float,
    private val pozioma: Boolean,
    private val geo: State<FloatArray>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture runs one pill gesture at a time and repeats until pointer input restarts.
        awaitEachGesture {
            pastylkaPulpituGesty(kolo, okienkoS, trybS, gasnie, zakres, aktywna, pad, el, pozioma, geo)
        }
    }
}
