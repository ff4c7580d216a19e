/*
 * Stops both the Sam and LG searches together when the Compose effect is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Przy zejściu ekranu parowania zatrzymuje szukanie telewizorów. */
class ZatrzymajSzukanieTv : DisposableEffectResult {
    override fun dispose() {
        Tv.samSzukajStop()
        Tv.lgSzukajStop()
    }
}
