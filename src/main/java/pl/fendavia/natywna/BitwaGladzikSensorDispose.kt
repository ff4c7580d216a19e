/*
 * A dispose result that unregisters the given listener from the SensorManager when the effect is
 * disposed.
 */
package pl.fendavia.natywna

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

class BitwaGladzikSensorDispose(
    private val sm: SensorManager,
    private val sluchacz: BitwaGladzikSluchacz
) : DisposableEffectResult {
    override fun dispose() { sm.unregisterListener(sluchacz) }
}
