/*
 * Compose dispose result that stops the given channel, when there is one.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

import pl.fendavia.lacze.BombKanal

internal class KanalStopEffect(private val kanal: BombKanal?) : DisposableEffectResult {
    override fun dispose() { kanal?.stop() }
}
