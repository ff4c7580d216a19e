/*
 * Handles one press of the sleep button: the fill job starts on touch, and the release decides
 * whether the hold counted.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ciało pointerInput przycisku usypiania: przytrzymanie wypełnia pasek i wyłącza telewizor,
//  krótkie stuknięcie tylko pokazuje podpowiedź.
internal suspend fun AwaitPointerEventScope.obsluzGuzikUsypiania(zakres: CoroutineScope, postep: Animatable<Float, AnimationVector1D>) {
    // Wyspa przycisków TV zjada dotyk (bezPada), zanim dotrze do guzika: liczy się i zjedzony.
    awaitFirstDown(requireUnconsumed = false).consume()
    val fillJob = zakres.launch { trzymajPostep(postep) }
    while (awaitPointerEvent().changes.any { it.pressed }) {}
    // An active job means the 800 ms fill had not finished, so power stays untouched and only the
    // hint is shown.
    if (fillJob.isActive) { fillJob.cancel(); Tv.pokaz(tr("Przytrzymaj, żeby wyłączyć", "Hold to turn off")) } // palec puścił za wcześnie
    // Runs on every path and clears the bar after a power toggle or an early release.
    zakres.launch { wygaszPostep(postep) }
}
