/*
 * Sends the release that the cancelled pointer loop can no longer deliver.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Puszcza galkę, gdy strefa znika z drzewa. */
internal class StrefaGalkiZwolnij : DisposableEffectResult {
    override fun dispose() = KontrolerFps.galkaPusc()
}
