/*
 * Used as a DisposableEffect result. When the effect leaves, dispose sets MediaStan.poleEnter to
 * null.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/**
 * Po usunięciu pola szukania czyści obsługę Entera w MediaStan.
 */
class PoleSzukaniaDisposableEffect : DisposableEffectResult {
    override fun dispose() {
        MediaStan.poleEnter = null
    }
}
