/*
 * Fills the hold bar linearly over 800 ms and toggles TV power only if that animation finishes
 * without being cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

// Wypełnia pasek postępu trzymania w 800 ms, po czym przełącza zasilanie telewizora.
//  Anulowane, gdy palec puści wcześniej.
internal suspend fun trzymajPostep(postep: Animatable<Float, AnimationVector1D>) {
    // Starting again from 0 makes every hold take the full 800 ms.
    postep.snapTo(0f)
    postep.animateTo(1f, tween(800, easing = LinearEasing))
    Tv.zasilanie()
}
