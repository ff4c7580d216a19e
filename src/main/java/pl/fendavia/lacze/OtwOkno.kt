/*
 * Value of okno, nazwa, optional id, ile and karty, defaulting false.
 */
package pl.fendavia.lacze

data class OtwOkno(val okno: Long, val nazwa: String, val id: String?, val ile: Int, val karty: Boolean = false)
