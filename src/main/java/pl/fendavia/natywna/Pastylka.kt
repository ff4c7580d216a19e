/*
 * Animates the pill: x and width move to tx and tw on one shared spring, with an optional stretch
 * pulse alongside. Each animation gets its own coroutine in the caller's scope, so all run at once
 * and none waits for another.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// animacja pastylki: oddech nacisku (gdy jest materiał, pastylka się nie przesuwa i ruch
// nie jest ograniczony) + przesunięcie x i szerokości wspólną sprężyną, każde w osobnej korutynie
private suspend fun pastylkaRozciagnij(rozciag: Animatable<Float, AnimationVector1D>) {
  // Snapping to 0 restarts the pulse from rest even if an earlier one was mid-way.
  rozciag.snapTo(0f)
  rozciag.animateTo(1f, tween(110))
  // Rises to 1 over 110 ms, then springs back to 0.
  rozciag.animateTo(0f, Mat.sprezyna())
}

private suspend fun pastylkaPrzesun(
  x: Animatable<Float, AnimationVector1D>,
  tx: Float,
  sprezyna: FiniteAnimationSpec<Float>,
) { x.animateTo(tx, sprezyna) }

private fun CoroutineScope.pastylka(
  mat: Mater?, przesuwa: Boolean,
  rozciag: Animatable<Float, AnimationVector1D>, x: Animatable<Float, AnimationVector1D>,
  tx: Float, sprezyna: FiniteAnimationSpec<Float>,
  w: Animatable<Float, AnimationVector1D>, tw: Float,
) {
  // Launch returns at once; the caller's scope owns these jobs and their cancellation.
  if (mat != null && !przesuwa && !Opcje.mniejRuchu) launch { pastylkaRozciagnij(rozciag) }
  launch { pastylkaPrzesun(x, tx, sprezyna) }
  launch { pastylkaPrzesun(w, tw, sprezyna) }
}
