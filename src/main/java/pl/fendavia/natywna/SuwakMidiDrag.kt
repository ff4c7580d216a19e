/*
 * Turns a horizontal drag into MIDI control-change values for controller n. Nothing is sent until
 * the finger moves past the touch slop, which also triggers one vibration.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.suwakMidiDrag(n: Int) {
    val start = awaitFirstDown()
    start.consume()
    var ruszone = false
    while (true) {
        val event = awaitPointerEvent()
        val zmiana = event.changes.firstOrNull { it.id == start.id } ?: break
        if (!zmiana.pressed) break
        if (!ruszone && Math.abs(zmiana.position.x - start.position.x) > viewConfiguration.touchSlop) {
            Sterowanie.wibruj(6); ruszone = true
        }
        // The position across the width maps to 0..127; e.g. x 150 of width 300 gives 63.5, which
        // is sent as 64.
        if (ruszone) PowerMidi.cc(n, ((zmiana.position.x / size.width) * 127).roundToInt())
        zmiana.consume()
    }
}
