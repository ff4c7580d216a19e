/*
 * Plays a 500 ms wobble on an angle that starts and ends at zero.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

private suspend fun animujKat(kat: Animatable<Float, AnimationVector1D>) {
  kat.snapTo(0f)
  kat.animateTo(
    0f,
    keyframes {
      // The angle swings to -14 at 100 ms, 14 at 225, -14 at 350 and 8 at 440, then settles to 0
      // at 500.
      durationMillis = 500
      -14f at 100
      14f at 225
      -14f at 350
      8f at 440
    },
  )
}
