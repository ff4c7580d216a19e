/*
 * Stops Pilot's guest search when the composition effect is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

class EkranWyboruDispose : DisposableEffectResult {
    override fun dispose() { Pilot.szukajDlaGoscia(false) }
}
