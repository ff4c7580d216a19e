/*
 * Stops the given SkokiKanal when its DisposableEffect is disposed; a null channel is ignored.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import pl.fendavia.lacze.SkokiKanal

/** Zatrzymuje kanał skoków, gdy efekt znika. */
class SkokiKanalOdlacz(private val kanal: SkokiKanal?) : DisposableEffectResult {
    override fun dispose() { kanal?.stop() }
}
