/*
 * Compose effect cleanup that detaches observer o from cykl's lifecycle, so it stops receiving
 * events once the effect leaves composition.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PulpitObserverDispose(private val cykl: LifecycleOwner, private val o: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        cykl.lifecycle.removeObserver(o)
    }
}
