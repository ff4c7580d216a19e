/*
 * Moves the remote battle cursor from device rotation. Non-gyroscope events only store the latest
 * gravity vector in up. Gyroscope events integrate angular speed over elapsed time into pos and
 * send the result through kanal.kursor. pos is shared with the touchpad handler: pos[0] and pos[1]
 * hold the cursor, and pos[2] holds the uptime of the last local move, with a negative value
 * meaning none. The pressed flag, set by that handler, pauses gyroscope motion. lastTime keeps the
 * previous gyroscope timestamp, with 0 meaning none yet.
 */
package pl.fendavia.natywna

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import android.view.Surface
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BitwaStan

/**
 * Żyroskop przesuwa kursor; wektor grawitacji z drugiego czujnika wyznacza oś
 * obrotu dla ruchu w poziomie. Martwa strefa 0.02 tłumi drobne drgania — gdy
 * obie osie są w niej, zamiast ruchu kursora wołane jest tylko doslij().
 */
class BitwaGladzikSluchacz(
    private val up: FloatArray,
    private val lastTime: Ref.LongRef,
    private val view: View,
    private val kanal: BitwaKanal?,
    private val pos: DoubleArray,
    private val pressed: MutableState<Boolean>,
    private val stateNow: State<() -> BitwaStan?>
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        if (e.sensor.type != Sensor.TYPE_GYROSCOPE) {
            up[0] = e.values[0]; up[1] = e.values[1]; up[2] = e.values[2]
            return
        }
        // The first event only records its timestamp. Later gaps are clamped to 50 ms, so after a
        // 200 ms pause the cursor moves as if 50 ms had passed.
        val dt = if (lastTime.element == 0L) 0.0
            else ((e.timestamp - lastTime.element) / 1e9).coerceIn(0.0, 0.05)
        lastTime.element = e.timestamp
        if (dt == 0.0) return
        if (pressed.value) return // podczas dotyku gładzika żyroskop nie rusza kursora
        val g = sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2])
        // Guards the division by g below against a missing or too small gravity vector.
        if (g < 1f) return
        // Obrót wokół osi grawitacji przesuwa w poziomie, obrót wokół osi y
        // urządzenia w pionie.
        var dx = (e.values[0] * up[0] + e.values[1] * up[1] + e.values[2] * up[2]) / g
        var dy = e.values[1]
        // W odwróconym poziomie oś y żyroskopu działa odwrotnie.
        if (view.display?.rotation == Surface.ROTATION_270) {
            dy = -dy
        }
        if (Math.abs(dx) < 0.02f) dx = 0f // miekka martwa strefa
        if (Math.abs(dy) < 0.02f) dy = 0f
        // While both axes are still, doslij is called instead of sending a cursor move.
        if (dx == 0f && dy == 0f) {
            kanal?.doslij()
            return
        }
        // Po 2 s bez lokalnego ruchu pozycja startuje od kursora ze stanu.
        val serwo = stateNow.value()
        // The local position is resynced when there has been no local move yet, or when the last
        // one is older than 2000 ms.
        if (pos[2] < 0 || SystemClock.uptimeMillis() - pos[2] > 2000) {
            if (serwo != null) { pos[0] = serwo.kursorX; pos[1] = serwo.kursorY }
        }
        // Gain is 30 units per rad/s per second: dx=0.5 over dt=0.02 s moves x down by 0.3. x is
        // clamped to 0..19.99 and y to 0..10.99.
        pos[0] = (pos[0] - dx * 30.0 * dt).coerceIn(0.0, 19.99)
        pos[1] = (pos[1] + dy * 30.0 * dt).coerceIn(0.0, 10.99)
        // Stamping the move time keeps the next 2 s of motion based on the local position instead
        // of the state cursor.
        pos[2] = SystemClock.uptimeMillis().toDouble()
        kanal?.kursor(pos[0], pos[1])
    }
    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
