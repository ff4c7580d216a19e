/*
 * Springs p from its current value to cel, writing each animated frame back into p.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

/** Dojeżdża sprężyście do pozycji `cel`. */
internal suspend fun karuzelaOsiadz(cel: Float, p: MutableState<Float>) {
    animate(p.value, cel, animationSpec = spring(dampingRatio = 0.86f, stiffness = 170f)) { v, _ -> p.value = v }
}
