/*
 * Moves the height animatable toward a target from a (dragging, drag offset, target) triple,
 * snapping during drags or with reduced motion and tweening otherwise.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun reagujNaZmianeRosnienia(wys: Animatable<Float, AnimationVector1D>, stan: Triple<Boolean, Float, Float>) {
    val (ciagnie, ekran, cel) = stan
    // For example, target 300 with drag offset 500 gives 800, which is clamped down if
    // rosnieCalaPx is smaller.
    if (ciagnie) {
        // pod palcem: wysokosc idzie wprost za gestem, bez animacji
        wys.snapTo((cel + ekran).coerceIn(0f, rosnieCalaPx))
    } else if (Opcje.mniejRuchu) {
        // Reduced motion jumps straight to the target.
        wys.snapTo(cel)
    } else {
        // po puszczeniu animujemy do docelowego poziomu
        wys.animateTo(cel, tween(260))
    }
}
