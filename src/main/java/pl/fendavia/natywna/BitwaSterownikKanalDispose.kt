/*
 * Stops the channel when the effect is disposed, and does nothing when the channel is null.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

import pl.fendavia.lacze.BitwaKanal

class BitwaSterownikKanalDispose(private val kanal: BitwaKanal?) : DisposableEffectResult {
    override fun dispose() { kanal?.stop() }
}
