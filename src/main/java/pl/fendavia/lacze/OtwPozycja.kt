/*
 * Value of id, nazwa and rodzaj strings plus a nullable ikona.
 */
package pl.fendavia.lacze

data class OtwPozycja(val id: String, val nazwa: String, val rodzaj: String, val ikona: String?)
