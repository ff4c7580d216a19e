/*
 * Cleanup for a Compose effect that sets the shared zywa flag to false when the thumbnail's effect
 * is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

/** Po zniknięciu miniatury podgląd przestaje żyć. */
private class MiniaturaOdlacz(private val zywa: Ref.BooleanRef) : DisposableEffectResult {
  override fun dispose() {
    zywa.element = false
  }
}
