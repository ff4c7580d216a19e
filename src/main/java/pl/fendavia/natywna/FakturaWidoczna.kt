/*
 * Declares one compile-time flag, FAKTURA_WIDOCZNA, set to false.
 */
package pl.fendavia.natywna

const val FAKTURA_WIDOCZNA = false
