/*
 * Handles presses on a click area. The click fires at once on touch, not on release, and klikWcis
 * stays true until every pointer lifts, so the pressed state lasts the whole touch.
 */
package pl.fendavia.natywna

import android.os.Vibrator
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import pl.fendavia.lacze.DeskKanal

internal class DeskClickHandler(
    private val klikWcis: MutableState<Boolean>,
    private val wibrator: Vibrator,
    private val kanal: DeskKanal?,
    private val wyslany: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown().consume()
            klikWcis.value = true
            klik(wibrator, kanal, wyslany)
            while (true) {
                val ev = awaitPointerEvent()
                // Every change is consumed, extra fingers included, so none of them reach other
                // handlers during the press.
                ev.changes.forEach { it.consume() }
                if (ev.changes.none { it.pressed }) break
            }
            klikWcis.value = false
        }
    }
}
