/*
 * Holds one device's id, display name and whether it is active.
 */
package pl.fendavia.lacze

data class Urzadzenie(val id: String, val nazwa: String, val aktywne: Boolean)
