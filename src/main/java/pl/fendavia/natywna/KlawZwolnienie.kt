/*
 * Compose disposal hook that clears the shared keyboard target and modifiers, but only while that
 * target is still this browser's own.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Zwolnij własny cel klawiatury przy zamknięciu. Jeżeli w międzyczasie cel
 *  przejął ktoś inny, nie zostanie skasowany (kasuj tylko własny cel). */
class KlawZwolnienie(private val tv: PrzegladarkaTv) : DisposableEffectResult {
    override fun dispose() {
        if (KlawBober.cel === tv.klawCel) { KlawBober.cel = null; KlawBober.mody = emptySet() }
    }
}
