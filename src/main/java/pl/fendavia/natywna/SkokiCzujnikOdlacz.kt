/*
 * Unregisters the SkokiCzujnik listener from its SensorManager when the DisposableEffect is
 * disposed.
 */
package pl.fendavia.natywna

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SkokiCzujnikOdlacz(
    private val sm: SensorManager,
    private val sl: SkokiCzujnik,
) : DisposableEffectResult {
    override fun dispose() { sm.unregisterListener(sl) }
}
