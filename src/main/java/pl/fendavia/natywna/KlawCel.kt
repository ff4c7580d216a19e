/*
 * Implementations receive typed text, lists of key names and hide requests.
 */
package pl.fendavia.natywna

/** Miejsce docelowe klikow klawiatury natywnej. */
interface KlawCel {
    fun tekst(t: String)
    fun klawisze(k: List<String>)
    fun schowaj()
}
