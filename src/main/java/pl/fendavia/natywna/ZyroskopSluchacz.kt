/*
 * Turns gyroscope samples into look changes, while any other sensor's first three values are
 * copied into gora as the up vector. Yaw is the angular rate projected onto that vector, pitch is
 * the y rate, and each is scaled by the time step before going to KontrolerFps.patrzPrzechylem.
 * ostatni carries the previous gyroscope timestamp between events.
 */
package pl.fendavia.natywna

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.view.Surface
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sqrt

private class ZyroskopSluchacz(
    private val gora: FloatArray,
    private val ostatni: Ref.LongRef,
    private val widok: View,
) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                // The first sample only stores its timestamp. Nanosecond gaps become seconds,
                // capped at 0.05 s so a pause does not cause a jump.
                val dt = if (ostatni.element == 0L) 0f
                         else ((e.timestamp - ostatni.element) / 1e9f).coerceIn(0f, 0.05f)
                ostatni.element = e.timestamp
                val glow = sqrt(gora[0] * gora[0] + gora[1] * gora[1] + gora[2] * gora[2])
                if (dt == 0f || glow < 1f) return // jeszcze nie mamy grawitacji
                // obrot wokol kierunku "gora" (rzut predkosci katowej na wektor grawitacji)
                val yaw = (e.values[0] * gora[0] + e.values[1] * gora[1] + e.values[2] * gora[2]) / glow
                // przy obrocie ekranu o 270 stopni os pochylenia jest odwrocona
                val rot = widok.display?.rotation ?: Surface.ROTATION_0
                val pitch = if (rot == Surface.ROTATION_270) -e.values[1] else e.values[1]
                // martwa strefa (~0.9 deg/s) = stoi recznie -> nie slizgaj
                val yaw2 = if (abs(yaw) < 0.015f) 0f else yaw
                val pitch2 = if (abs(pitch) < 0.015f) 0f else pitch
                if (yaw2 != 0f || pitch2 != 0f) {
                    // Rates in rad/s times dt give angles: for example, 1 rad/s over 0.02 s gives
                    // 0.02.
                    KontrolerFps.patrzPrzechylem(-yaw2 * dt, pitch2 * dt)
                }
            }
            else -> e.values.copyInto(gora, 0, 0, 3)
        }
    }
}
