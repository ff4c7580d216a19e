/*
 * Effect result that nulls wybierz, galeria and zdjecie in Pliki when disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

internal class CzyscPlikow : DisposableEffectResult {
    override fun dispose() {
        Pliki.wybierz = null; Pliki.galeria = null; Pliki.zdjecie = null
    }
}
