/*
 * Stops the DeskKanal when the composition that owns this effect leaves, and does nothing when the
 * channel is null.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import pl.fendavia.lacze.DeskKanal

class DeskDisposeEffect(private val kanal: DeskKanal?) : DisposableEffectResult {
    override fun dispose() {
        kanal?.stop()
    }
}
