/*
 * Turns a vertical drag into MIDI control-change values for controller n. Nothing is sent until
 * the finger moves past the touch slop, which also triggers one vibration.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.suwakMidiPionDrag(n: Int) {
    val start = awaitFirstDown()
    start.consume()
    var ruszone = false
    while (true) {
        val event = awaitPointerEvent()
        val zmiana = event.changes.firstOrNull { it.id == start.id } ?: break
        if (!zmiana.pressed) break
        if (!ruszone && Math.abs(zmiana.position.y - start.position.y) > viewConfiguration.touchSlop) {
            Sterowanie.wibruj(6); ruszone = true
        }
        // The axis is inverted, so the top edge gives 127; e.g. y 75 of height 300 gives 0.75 ×
        // 127 = 95.25, which is sent as 95.
        if (ruszone) PowerMidi.cc(n, ((1f - zmiana.position.y / size.height) * 127).roundToInt())
        zmiana.consume()
    }
}
