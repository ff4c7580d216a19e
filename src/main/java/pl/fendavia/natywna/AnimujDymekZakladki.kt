/*
 * Springs the given animatable to 1 with a bouncy, fairly stiff spring, suspending until the
 * animation settles.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animujDymekZakladki(wysk: Animatable<Float, AnimationVector1D>) {
    wysk.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 600f)
    )
}
