/*
 * Suspends until the shared otwarcie animatable reaches 1, so the caller resumes only once the
 * opening transition has finished or been cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// ══════════ OTWARCIE ══════════

/** Animacja otwarcia: 700 ms do 1 (FastOutSlowIn). */
suspend fun otwarcieAnimacja(otwarcie: Animatable<Float, AnimationVector1D>) {
    otwarcie.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
}
