/*
 * Cleanup for a Compose effect that shows the system bars again when it is disposed, but only when
 * lezy is true; a null controller does nothing.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Przywrócenie pasków systemowych przy zamknięciu ekranu rysowania (tylko w poziomie). */
private class PrzywrocPaskiSystemowe(
    private val lezy: Boolean,
    private val sterownik: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
  override fun dispose() {
    if (lezy) sterownik?.show(WindowInsetsCompat.Type.systemBars())
  }
}
