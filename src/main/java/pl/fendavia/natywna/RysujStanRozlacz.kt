/*
 * Cleanup for a Compose effect that detaches the drawing state by calling RysujStan.rozlacz when
 * the effect is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Sprzątanie efektu: odłączenie stanu rysowania. */
private class RysujStanRozlacz : DisposableEffectResult {
  override fun dispose() = RysujStan.rozlacz()
}
