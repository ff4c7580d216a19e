/*
 * Disposal result that detaches the lifecycle observer and then closes the ProgramStan list.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// onDispose: zdejmij obserwator cyklu życia i zamknij listę w ProgramStan
class ObserwatorZamkniecia(
  private val cykl: LifecycleOwner,
  private val ob: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    // Removed first, so the observer gets no further lifecycle events once the list closes.
    cykl.lifecycle.removeObserver(ob)
    ProgramStan.zamknijListe()
  }
}
