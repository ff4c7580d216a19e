/*
 * Runs a Compose pointer-input handler that hands every gesture to obsluzDotykGladzika, with the
 * shared position array, the channel, the state holders and the dp-to-pixel factor, which is
 * computed once per invocation.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BitwaStan

internal class BitwaGladzikPointerInput(
    private val poz: DoubleArray,
    private val kanal: BitwaKanal,
    private val stanTeraz: State<() -> BitwaStan?>,
    private val wcis: MutableState<Boolean>,
    private val palecX: MutableFloatState,
    private val palecY: MutableFloatState,
    private val stukTeraz: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Jeden dp w pikselach
        val dziel = 1.dp.toPx()
        // obsluzDotykGladzika handles each gesture in turn. Anything that must last from one touch
        // to the next has to live in poz or in the passed states.
        obsluzDotykGladzika(poz, kanal, stanTeraz, wcis, palecX, palecY, dziel, stukTeraz)
    }
}
