/*
 * Plays a keyframe animation on a vertical offset that always starts from zero and ends at zero.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.KeyframesSpec

private suspend fun animujDy(
  dy: Animatable<Float, AnimationVector1D>,
  k: KeyframesSpec<Float>,
) {
  // Snapping first restarts from rest even if an earlier run was interrupted mid-way.
  dy.snapTo(0f)
  dy.animateTo(0f, k)
}
