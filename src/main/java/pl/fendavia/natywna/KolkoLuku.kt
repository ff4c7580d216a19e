/*
 * Immutable value record of four strings: akcja, ikona, pl and en.
 */
package pl.fendavia.natywna

internal data class KolkoLuku(val akcja: String, val ikona: String, val pl: String, val en: String)
