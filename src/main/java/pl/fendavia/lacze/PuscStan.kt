/*
 * Immutable state record in which s defaults to 0.0 and powod to null.
 */
package pl.fendavia.lacze

internal data class PuscStan(
    val zadanie: Int,
    val serwis: String,
    val etap: String,
    val s: Double = 0.0,
    val powod: String? = null,
)
