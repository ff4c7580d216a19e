/*
 * Data class of karta, tytul and aktywna, compared by value.
 */
package pl.fendavia.lacze

data class OtwKarta(val karta: Int, val tytul: String, val aktywna: Boolean)
