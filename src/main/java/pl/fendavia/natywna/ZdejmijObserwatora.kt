/*
 * Removes the given observer from the owner's lifecycle when the Compose disposable effect is
 * disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ZdejmijObserwatora(
    private val wlasciciel: LifecycleOwner,
    private val obserwator: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = wlasciciel.lifecycle.removeObserver(obserwator)
}
