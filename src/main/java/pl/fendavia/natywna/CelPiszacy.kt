/*
 * Keyboard target that forwards text and keys to Sterowanie and clears the pisze flag when hidden.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState

class CelPiszacy(private val pisze: MutableState<Boolean>) : KlawCel {
    override fun tekst(t: String) { Sterowanie.tekst(t) }
    override fun klawisze(k: List<String>) { Sterowanie.keys(k) }
    override fun schowaj() { pisze.value = false }
}
