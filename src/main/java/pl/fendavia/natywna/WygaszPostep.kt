/*
 * Fades the hold progress bar back to zero over 180 ms after each release.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Wygasza pasek postępu trzymania.
internal suspend fun wygaszPostep(postep: Animatable<Float, AnimationVector1D>) {
    postep.animateTo(0f, tween(180))
}
