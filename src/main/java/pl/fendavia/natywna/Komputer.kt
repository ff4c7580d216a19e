/*
 * Plain holder of a computer's name, address and optional version string.
 */
package pl.fendavia.natywna

class Komputer(val nazwa: String, val adres: String, val wersja: String = "")
