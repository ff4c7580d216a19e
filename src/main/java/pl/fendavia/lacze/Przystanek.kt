/*
 * okno is the first window, so okna must not be empty.
 */
package pl.fendavia.lacze

/** Okna, do których trafiają komendy; [ekran] – więcej niż jedno okno naraz. */
data class Przystanek(val okna: List<OtwOkno>, val nr: Int = 0) {
    val okno get() = okna[0]
    val ekran get() = okna.size >= 2
}
