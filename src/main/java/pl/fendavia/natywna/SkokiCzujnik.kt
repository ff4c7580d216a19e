/*
 * Turns the sensor's X-axis acceleration into a tilt value in p, running from -1 to 1.
 */
package pl.fendavia.natywna

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableDoubleState

/** Pochylenie w stopniach, przy którym wychylenie osiąga pełną wartość. */
private const val ZAKRES_POCHYLENIA_STOP = 25.0

/** Zamienia przyspieszenie w osi X na wychylenie w zakresie -1..1. */
class SkokiCzujnik internal constructor(private val p: MutableDoubleState) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        val sinus = (e.values[0] / 9.80665f).toDouble().coerceIn(-1.0, 1.0)
        // Example: 4.9 m/s² over standard gravity is about 0.5, asin gives 30°, and 30/25 = 1.2
        // clamps to 1.0. Clamping the sine keeps asin defined under shaking.
        p.doubleValue = (Math.toDegrees(Math.asin(sinus)) / ZAKRES_POCHYLENIA_STOP).coerceIn(-1.0, 1.0)
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
