/*
 * Ends a DisposableEffect by unregistering the held listener from its SensorManager, so its sensor
 * events stop when the effect is disposed.
 */
package pl.fendavia.natywna

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

private class ZyroskopWyrejestrowanie(
    private val sm: SensorManager,
    private val sluchacz: SensorEventListener,
) : DisposableEffectResult {
    override fun dispose() = sm.unregisterListener(sluchacz)
}
