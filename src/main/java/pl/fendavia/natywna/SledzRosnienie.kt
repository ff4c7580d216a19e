/*
 * Watches the drag flag, the drag offset and the target level height, and passes each new triple
 * to reagujNaZmianeRosnienia.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun sledzRosnienie(wys: Animatable<Float, AnimationVector1D>) {
    // collectLatest cancels an unfinished tween when a newer triple arrives.
    snapshotFlow { Triple(rosnieCiagnie, rosnieCiag, wysokoscPoziomu(rosnieNa)) }
        .collectLatest { reagujNaZmianeRosnienia(wys, it) }
}
