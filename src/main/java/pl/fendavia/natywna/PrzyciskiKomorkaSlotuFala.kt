/*
 * Restarts the ripple progress at 0 and animates it to 1 over 500 ms, suspending until it finishes
 * or is cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun przyciskiKomorkaSlotuFala(
    fala: Animatable<Float, AnimationVector1D>
) {
    fala.snapTo(0f)
    fala.animateTo(1f, tween(500))
}
