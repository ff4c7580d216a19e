/*
 * Adapts one keyboard key's pointer input for Compose. The handler keeps the key's layout
 * coordinates, density, geometry values and shared state holders, and forwards all of them to
 * klawiszGest whenever pointer input starts. The values arrive as State holders
 * rather than plain values, so whatever reads them gets the value current at that moment.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.coroutineScope

class KlawiszPointerHandler(
    private val k: String,
    private val miejsce: Array<LayoutCoordinates?>,
    private val gestosc: Density,
    private val szerDym: Float,
    private val gora: Float,
    private val krok: Float,
    private val krokDrobny: Float,
    private val wcis: MutableState<Boolean>,
    private val napisTeraz: State<String>,
    private val przesTeraz: State<Dp>,
    private val przesYTeraz: State<Dp?>,
    private val plTeraz: State<String?>,
    private val kurTryb: MutableState<Boolean>,
    private val dym: MutableState<String?>,
    private val wyb: MutableState<Int>,
    private val uczTeraz: State<((Float, Float) -> Unit)?>
) : PointerInputEventHandler {

    /** Obsługa dotyku klawisza w zakresie zdarzeń wskaźnika, z dostępem do zakresu korutyn. */
    override suspend fun PointerInputScope.invoke() {
        // The call gets this scope as this@coroutineScope, so any coroutines it launches are
        // children and invoke returns only after they finish.
        coroutineScope {
            // The called routine runs with this receiver so it can await pointer events directly.
            awaitPointerEventScope {
                klawiszGest(
                    k, miejsce, gestosc, this@coroutineScope, szerDym, gora, krok,
                    krokDrobny, wcis, napisTeraz, przesTeraz, przesYTeraz,
                    plTeraz, kurTryb, dym, wyb, uczTeraz
                )
            }
        }
    }
}
