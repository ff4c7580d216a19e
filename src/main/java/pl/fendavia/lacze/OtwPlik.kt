/*
 * Value holder for plik number, nazwa and h, compared field by field.
 */
package pl.fendavia.lacze

data class OtwPlik(val plik: Int, val nazwa: String, val h: String)
