/*
 * Immutable record of one copy's metadata and contents; nullable fields may be absent.
 */
package pl.fendavia.lacze

public class Kopia(
    public val wersja: String,
    public val czas: String,
    public val zrodlo: String,
    public val ust: Map<String, Any>,
    public val uklad: Uklad?,
    public val zakladkiWyl: Set<String>?,
    public val klawRzad: List<String>?,
    public val odrz: Int,
)
