/*
 * Holds the ScrollState's scroll scope for the whole decay, so the animation drives it as one
 * scroll.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.ScrollState

// Przewija kartę wygaszaniem z prędkością v.
internal suspend fun przewijanieKartyScroll(przew: ScrollState, v: Float) {
    przew.scroll {
            przewijanieKartyAnimate(this, v)
        }
}
