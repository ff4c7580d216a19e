/*
 * Holds the symbols shown on the watch as string constants. Each one is written as Unicode
 * escapes, and this object only declares them.
 */
package pl.fendavia.lacze

/** Znaki pokazywane na zegarku. */
object ZegarekZnaki {
    const val PAUZA = "\u23EF"
    const val KROPKA = "\u25CF"

    const val KSIEZYC = "\u263E"
    const val CISZA = "\uD83D\uDD07"

    const val KLODKA = "\uD83D\uDD12"

    const val WYLACZ = "\u23FB"

    const val GRA = "\u25B6"

    const val DALEJ = "\u23ED"
    const val WSTECZ = "\u23EE"
}
