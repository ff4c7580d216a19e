/*
 * Drives the shared clock linearly from its current value to 2000 over 2 s. When ruch is false
 * nothing runs and the clock keeps its value.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animujZegar(
    ruch: Boolean,
    zegar: Animatable<Float, AnimationVector1D>,
) {
    // Zegar odlicza liniowo do 2000 ms; z jego wartości SekcjaMeasurePolicy liczy wejście kolejnych dzieci.
    if (ruch) zegar.animateTo(2000f, tween(durationMillis = 2000, easing = LinearEasing))
}
