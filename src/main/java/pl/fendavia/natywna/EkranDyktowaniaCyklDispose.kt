/*
 * Returned from a Compose DisposableEffect; when the effect leaves composition, it removes the
 * observer from the owner's lifecycle so the observer stops receiving events.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Wyrejestrowanie obserwatora cyklu życia przy opuszczeniu ekranu dyktowania.
class EkranDyktowaniaCyklDispose(
    private val cykl: LifecycleOwner,
    private val ob: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = cykl.lifecycle.removeObserver(ob)
}
