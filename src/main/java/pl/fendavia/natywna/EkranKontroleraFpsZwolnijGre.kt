/*
 * Returned from a DisposableEffect. Compose calls dispose when the effect leaves composition or
 * its keys change.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Wyłącza kontroler gry, gdy ekran znika z drzewa. */
internal class EkranKontroleraFpsZwolnijGre : DisposableEffectResult {
    override fun dispose() {
        GraObraz.kontrolerWylacz()
    }
}
