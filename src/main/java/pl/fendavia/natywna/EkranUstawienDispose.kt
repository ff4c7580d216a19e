/*
 * Disposal result for the settings screen's effect: on dispose it closes UstPole, then clears
 * Ust.doKolejnosci.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

// Sprzątanie po opuszczeniu ekranu ustawień: zamyka edytowane pole i wyłącza tryb zmiany kolejności.
class EkranUstawienDispose : DisposableEffectResult {
    override fun dispose() {
        UstPole.zamknij()
        Ust.doKolejnosci = false
    }
}
