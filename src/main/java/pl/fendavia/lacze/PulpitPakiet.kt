/*
 * Parses the fixed 14-byte big-endian header of desktop video UDP packets, and builds the short
 * app messages that carry a 16-byte token.
 */
package pl.fendavia.lacze

/**
 * Format pakietu UDP pulpitu, big-endian:
 *
 * ```text
 *  0      1B  typ pakietu (86 = pulpit)
 *  1      4B  nr kawałka
 *  5      2B  nr pakietu w kawałku
 *  7      2B  ile ich jest w tym kawałku
 *  9      1B  bit 0 = kadr kluczowy; bity 1..7 = grupa
 * 10      4B  czas
 * ```
 *
 * Nagłówek ma [NAGL] bajtów.
 */
object PulpitPakiet {
    /** Długość nagłówka pakietu. */
    const val NAGL = 14
    /** Typ pakietu pulpitu na przewodzie. */
    const val TYP: Int = 86
    const val ZAPAS: Int = 87
    /** Największy pakiet, który przyjmie czytnik. */
    const val MAX_PAKIET = 1200

    /** Największa liczba pakietów w jednym kawałku. */
    const val MAX_KAWALKOW = 900
    const val MAX_SKOK = 1000L

    /** Nagłówek jednego pakietu wideo. */
    class Kawalek(
        val nr: Long,
        val i: Int,
        val n: Int,
        val idr: Boolean,
        val czas: Long,
        /** Bity 1..7 bajtu flag. */
        val grup: Int = 0,
    )

    /**
     * Unsigned 32-bit read kept in a Long, so values above 2^31 stay positive.
     */
    private fun u32(b: ByteArray, o: Int) =
        ((b[o].toLong() and 0xFF) shl 24) or ((b[o + 1].toLong() and 0xFF) shl 16) or
            ((b[o + 2].toLong() and 0xFF) shl 8) or (b[o + 3].toLong() and 0xFF)
    private fun u16(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    /**
     * Odczytuje nagłówek pakietu wideo - `null` dla za krótkich, za długich, obcego typu
     * albo niespójnych liczników.
     *
     * [typ] pozwala czytać także inne pakiety o tym samym nagłówku.
     */
    fun czytaj(b: ByteArray, dl: Int, typ: Int = TYP): Kawalek? {
        // The packet must carry at least one payload byte beyond the header.
        if (dl <= NAGL || dl > MAX_PAKIET || (b[0].toInt() and 0xFF) != typ) return null
        val offset = u16(b, 5)
        val total = u16(b, 7)
        // The part index is zero-based, so valid indexes run from 0 to total - 1, and total is at
        // most MAX_KAWALKOW.
        if (total == 0 || total > MAX_KAWALKOW || offset >= total) return null
        // Flag byte example: 0x0B gives idr true and group 0x0B shr 1 = 5.
        return Kawalek(u32(b, 1), offset, total, (b[9].toInt() and 0x01) == 1, u32(b, 10), b[9].toInt() and 0xff shr 1)
    }

    /** Surowa wiadomość appki: bajt typu i 16-bajtowy żeton. */
    fun appki(typ: Char, zeton: ByteArray): ByteArray {
        // Any other token length throws IllegalArgumentException, so the result is always 17
        // bytes.
        require(zeton.size == 16)
        return byteArrayOf(typ.code.toByte()) + zeton
    }

}
