/*
 * Renders one tappable, draggable token and reports its gestures through callbacks. Its root
 * position is cached from layout so a drag start can be given in root coordinates. A change of
 * mignij from its first value briefly highlights the token.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlinx.coroutines.delay

// Draws a single token: it tracks the token's position in the root, runs the flashing
// effect and wires the tap and drag gestures.
@Composable
internal fun ZetonSchowka(
    zeton: Zeton, wybrany: Boolean, ciagniety: Boolean, mignij: Int,
    stuk: () -> Unit, start: (Offset, Offset) -> Unit,
    ruch: (Offset) -> Unit, koniec: (Boolean) -> Unit
) {
    // Refreshed on every layout; onDragStart adds it to the touch offset, so a token at (100,200)
    // touched at (10,5) reports (110,205).
    var gdzie by remember { mutableStateOf(Offset.Zero) }
    // pointerInput restarts only when klucz changes, so handlers read .value to reach the newest
    // lambdas.
    val stukT = rememberUpdatedState(stuk)
    val startT = rememberUpdatedState(start)
    val ruchT = rememberUpdatedState(ruch)
    val koniecT = rememberUpdatedState(koniec)
    var miga by remember { mutableStateOf(false) }
    // Keeps the first-composition mignij, so the initial effect launch does not flash.
    val poczatek = remember { intArrayOf(mignij) }
    LaunchedEffect(mignij) {          // krótki błysk, gdy mignij różni się od wartości początkowej
        if (mignij != poczatek[0]) {
            miga = true
            delay(700)
            miga = false
        }
    }
    val klucz = zeton.klucz
    Box(
        Modifier
            .onGloballyPositioned { gdzie = it.positionInRoot() }
            .alpha(if (ciagniety) 0.35f else 1f)
            .pointerInput(klucz) { detectTapGestures(onTap = { Sterowanie.wibruj(8); stukT.value() }) }
            .pointerInput(klucz) {
                // A cancelled drag reports true and a normal end false; each delta is consumed
                // before being passed on.
                detectDragGestures(
                    onDragStart = { off -> startT.value(gdzie + off, off) },
                    onDragEnd = { koniecT.value(false) },
                    onDragCancel = { koniecT.value(true) },
                    onDrag = { ch, d -> ch.consume(); ruchT.value(d) }
                )
            }
    ) { ZetonWyglad(zeton, wybrany || miga) }
}
