/*
 * Estimates the phone clock's offset from the server clock as the smallest signed 32-bit
 * difference over a sliding window. probka adds samples and przes reads the estimate.
 */
package pl.fendavia.lacze

import kotlin.collections.ArrayDeque

/** Przesunięcie zegara telefonu względem zegara serwera: najmniejsza różnica
 *  z ostatnich [okno] próbek. */
class PrzesuniecieZegara(private val okno: Int = 600) {
    private val probki = ArrayDeque<Long>()
    @Synchronized fun probka(czasSerwera: Long, telefonMs: Long) {
        probki.addLast(roznica(czasSerwera, telefonMs))
        // Once more than okno samples are held, the oldest one is dropped.
        if (probki.size > okno) probki.removeFirst()
    }
    /** null, gdy nie ma jeszcze żadnej próbki */
    @Synchronized fun przes(): Long? = probki.minOrNull()

    private fun roznica(czasSerwera: Long, telefonMs: Long): Long {
        // Values from 0x80000000 up count as negative, so 32-bit wraparound still gives a small
        // result, e.g. phone 5 and server 0xFFFFFFFB give 10.
        var d = (telefonMs - czasSerwera) and 0xFFFFFFFFL
        return if (d >= 0x80000000L) d - 0x100000000L else d   // różnica 32-bitowa ze znakiem
    }
}
