/*
 * Adapts skokiDotyk into a pointer input handler. awaitEachGesture starts it again after every
 * gesture ends, so each press and release on the element sends actions 1 and 2 to the channel.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import pl.fendavia.lacze.SkokiKanal

/** Każdy gest: nacisk i puszczenie zgłaszane do kanału skoków. */
internal class SkokiGesty(
    private val kanal: SkokiKanal?,
    private val palec: MutableState<Boolean>,
    private val p: MutableDoubleState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture { skokiDotyk(kanal, palec, p) }
    }
}
