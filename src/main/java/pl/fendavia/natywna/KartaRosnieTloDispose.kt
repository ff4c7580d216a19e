/*
 * Disposal result that resets the shared card-growth background state, turning the flag off and
 * zeroing the occupied pixels.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// onDispose: wyłącz tło karty i wyzeruj zajęte piksele
class KartaRosnieTloDispose : DisposableEffectResult {
  override fun dispose() { kartaRosnieTlo = false; kartaRosnieZajetePx = 0 }
}
