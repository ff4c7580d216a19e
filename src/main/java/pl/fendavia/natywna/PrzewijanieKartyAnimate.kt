/*
 * Runs an exponential decay starting at velocity v and scrolls by the change in value each frame,
 * keeping the previous value in was.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.ScrollScope
import kotlin.math.abs

// Wygaszanie przewijania z prędkością v; każda klatka przewija o przyrost wartości.
internal suspend fun przewijanieKartyAnimate(scope: ScrollScope, v: Float) {
    var was = 0f
    AnimationState(0f, v).animateDecay(exponentialDecay()) {
        // scrollBy returns the distance actually scrolled; values 0, 30, 55 scroll 30 then 25.
        val suw = scope.scrollBy(value - was)
        was = value
        // brzeg: przewijanie już nie idzie, więc koniec animacji
        if (abs(suw) < 0.5f && abs(velocity) > 1f && abs(value) > 1f) cancelAnimation()
    }
}
