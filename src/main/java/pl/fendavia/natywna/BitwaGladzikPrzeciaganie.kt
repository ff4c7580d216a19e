/*
 * Handles touchpad drags. It moves the cursor in pos with speed-dependent sensitivity, streams
 * each position through kanal.kursor, and reports a short, nearly still touch as a tap. Each
 * gesture resyncs pos from state by the same 2 s rule as the gyroscope listener. It also sets
 * pressed, which pauses the gyroscope, and mirrors the finger position into fingerX and fingerY.
 * Every historical and current sample is fed through krok. After every gesture one last kursor
 * call is sent with true. krok keeps its running values in Ref holders created per gesture, so
 * each drag starts from zero smoothed speed and zero path length.
 */
package pl.fendavia.natywna

import android.os.SystemClock

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.jvm.internal.Ref
import kotlin.math.hypot
import kotlin.math.max

import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BitwaStan

/**
 * Applies one pointer sample. It converts the movement since the previous sample to dp, adds the
 * path length to totalDx, and blends the instantaneous speed 50/50 into throwSpeed. It then moves
 * pos by the delta times a strength between 0.03 and 0.16, and stores this sample for the next
 * call.
 */
private fun krok(
    lastX: Ref.FloatRef, dp: Float,
    lastY: Ref.FloatRef, lastTs: Ref.LongRef,
    totalDx: Ref.DoubleRef, throwSpeed: Ref.DoubleRef,
    pos: DoubleArray,
    x: Float, y: Float, time: Long
) {
    val ddx = (x - lastX.element) / dp
    val ddy = (y - lastY.element) / dp
    // A floor of 1 ms avoids division by zero when two samples share a timestamp.
    val dtMs = max(1L, time - lastTs.element)
    val speed = hypot(ddx, ddy) / dtMs  // dp/ms
    // This sums path length, not net displacement, so back-and-forth wiggles also count toward the
    // 8 dp tap limit.
    totalDx.element += hypot(ddx, ddy)
    throwSpeed.element = throwSpeed.element * 0.5 + speed * 0.5
    // Czulosc rosnie liniowo z wygladzona predkoscia.
    val accel = ((throwSpeed.element - 0.05) / 1.15).coerceIn(0.0, 1.0)
    val strength = 0.03 + 0.13 * accel
    pos[0] = (pos[0] + ddx * strength).coerceIn(0.0, 19.99)
    pos[1] = (pos[1] + ddy * strength).coerceIn(0.0, 10.99)
    lastX.element = x; lastY.element = y; lastTs.element = time
}

/**
 * Przeciaganie palcem po gladziku przesuwa kursor z przyspieszeniem zaleznym
 * od predkosci. Krotkie (< 220 ms) dotkniecie niemal bez ruchu (< 8 dp)
 * to stukniecie.
 */
suspend fun PointerInputScope.obsluzDotykGladzika(
    pos: DoubleArray,
    kanal: BitwaKanal?,
    stateNow: State<() -> BitwaStan?>,
    pressed: MutableState<Boolean>,
    fingerX: MutableFloatState,
    fingerY: MutableFloatState,
    dp: Float,
    tapNow: State<() -> Unit>
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // Consuming the down keeps other handlers from acting on it.
        down.consume()
        // Po 2 s bez lokalnego ruchu pozycja startuje od kursora ze stanu.
        val serwo = stateNow.value()
        if ((pos[2] < 0 || SystemClock.uptimeMillis() - pos[2] > 2000) && serwo != null) {
            pos[0] = serwo.kursorX; pos[1] = serwo.kursorY
        }
        pressed.value = true
        fingerX.floatValue = down.position.x
        fingerY.floatValue = down.position.y
        val lastX = Ref.FloatRef()
        lastX.element = down.position.x
        val lastY = Ref.FloatRef()
        lastY.element = down.position.y
        val lastTs = Ref.LongRef()
        lastTs.element = down.uptimeMillis
        val throwSpeed = Ref.DoubleRef()
        val totalDx = Ref.DoubleRef()
        var endTime = down.uptimeMillis
        var released = false
        while (true) {
            val ev = awaitPointerEvent()
            // If the pointer vanishes, released stays false, so no tap fires, but pressed is
            // cleared and the final kursor call is still sent.
            val c = ev.changes.firstOrNull { it.id == down.id } ?: break
            endTime = c.uptimeMillis
            if (!c.pressed) {
                released = true
                break
            }
            c.consume()
            // Historical samples are integrated one by one before the current one, so fast moves
            // get per-step speed smoothing instead of a single jump.
            for (h in c.historical) {
                krok(lastX, dp, lastY, lastTs, totalDx, throwSpeed, pos,
                    h.position.x, h.position.y, h.uptimeMillis)
            }
            krok(lastX, dp, lastY, lastTs, totalDx, throwSpeed, pos,
                c.position.x, c.position.y, c.uptimeMillis)
            // Stamps the local move time so the 2 s resync rule leaves this position alone for the
            // next 2 s.
            pos[2] = SystemClock.uptimeMillis().toDouble()
            fingerX.floatValue = c.position.x
            fingerY.floatValue = c.position.y
            kanal?.kursor(pos[0], pos[1])
        }
        // Always cleared, even when the pointer disappears, so the gyroscope resumes moving the
        // cursor.
        pressed.value = false
        kanal?.kursor(pos[0], pos[1], true)
        // Example: a lift after 150 ms with 5 dp of path is a tap; 300 ms or 9 dp is not.
        if (released && endTime - down.uptimeMillis < 220L && totalDx.element < 8.0) {
            tapNow.value()
        }
    }
}
