/*
 * Plays the feedback for one result. It sets the error flag, shows the result, runs a shake or a
 * growing line, holds the result, then hides it. With Opcje.mniejRuchu every animation becomes a
 * snap, and each branch holds for a flat 1000 ms.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun animujWynik(
    ok: Boolean,
    widac: Animatable<Float, AnimationVector1D>,
    kreska: Animatable<Float, AnimationVector1D>,
    drgnij: Animatable<Float, AnimationVector1D>,
    blad: MutableState<Boolean>,
) {
    // true = pełne animacje; false = użytkownik wybrał mniej ruchu (Opcje.mniejRuchu).
    val ruch = !Opcje.mniejRuchu
    blad.value = !ok
    widac.snapTo(1f)               // wynik pojawia się od razu
    if (!ok) {
        // Błąd: przy pełnych animacjach krótko potrząśnij, potem przytrzymaj wynik.
        if (ruch) drgnij.animateTo(0f,
            animationSpec = keyframes {
                // The values are offsets at those millisecond marks, and the animation ends at the
                // target 0, so no displacement is left after the shake.
                durationMillis = 420
                -6f at 84; 5f at 168; -4f at 252; 2f at 336
            })
        delay(if (ruch) 600 else 1000)    // po potrząśnięciu krótsza pauza, bez ruchu stała pauza 1000 ms
    } else if (!ruch) {
        // Sukces bez animacji: od razu pełna kreska, przytrzymana 1000 ms.
        kreska.snapTo(1f)
        delay(1000)
    } else {
        // Resetting to 0 first means a line left full by an earlier call grows again from empty.
        // 350 + 650 ms keeps about one second visible, close to the error branch's 420 + 600.
        kreska.snapTo(0f)
        kreska.animateTo(1f, tween(350, easing = FastOutSlowInEasing))   // kreska narasta płynnie
        delay(650)
    }
    // Ukrycie wyniku: wygaszenie przy pełnych animacjach, natychmiastowe przy mniejRuchu.
    if (ruch) widac.animateTo(0f, tween(200)) else widac.snapTo(0f)
}
