/*
 * Turns a one-finger drag into relative moves sent through DeskKanal, and a short, quick touch
 * into a click via klik. Each gesture keeps wcis true while the pointer is down and sends every
 * position change in dp. On release, it checks total travel and duration.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import android.os.Vibrator
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import pl.fendavia.lacze.DeskKanal

internal class DeskDragHandler(
    private val kanal: DeskKanal?,
    private val wcis: MutableState<Boolean>,
    private val wibrator: Vibrator,
    private val wyslany: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Deltas are divided by this, so moves are sent in dp whatever the screen density.
        val pxPerDp = 1.dp.toPx()
        awaitEachGesture {
            val first = awaitFirstDown()
            first.consume()
            wcis.value = true
            val start = SystemClock.uptimeMillis()
            var dist = 0f
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer is tracked. If it drops out of the event, the gesture
                // ends as a release.
                val change = event.changes.firstOrNull { it.id == first.id } ?: break
                if (!change.pressed) {
                    change.consume()
                    break
                }
                val d = change.positionChange()
                change.consume()
                // Absolute travel is summed, so back-and-forth wiggling still counts against the
                // click test.
                dist += abs(d.x) + abs(d.y)
                kanal?.ruch(d.x / pxPerDp, d.y / pxPerDp)
            }
            wcis.value = false
            // A short, quick drag counts as a click
            val krotko = dist / pxPerDp < 14f
            val szybko = SystemClock.uptimeMillis() - start < 350
            // For example, 10 dp in 200 ms is a click, while 20 dp, or 10 dp over 400 ms, is not.
            if (krotko && szybko) {
                klik(wibrator, kanal, wyslany)
            }
        }
    }
}
