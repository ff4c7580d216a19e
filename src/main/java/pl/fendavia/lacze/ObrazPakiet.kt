/*
 * Builds and parses the binary messages of a packet link: a 17-byte greeting, 6-byte cursor
 * updates, audio headers and video frames cut into chunks with 14-byte headers. zwrot parses
 * receiver replies, and odpowiedzStart takes the greeting's port and token from a JSON start
 * response. tnij reuses one caller buffer for every chunk, so wyslij must be done with the bytes
 * before it returns. w16 and w32 write every multi-byte field big-endian.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Format pakietu wideo + limity.
 *
 * Pakiet = [14B nagłówek][kawałek]:
 *   [0]Byte typ | [1..4]Int nr_klatki | [5..6]Short indeks_kawałka
 *   | [7..8]Short liczba_kawałków | [9]Byte flagi | [10..13]Int czas_prezentacji_ms
 *
 * flagi: bit0 = klucz, bit1 = HEVC.
 * Pakiet ≤ 1200 (MAX_PAKIET); z nagłówkiem 14B → kawałek ≤ [DANE] (1186).
 */
object ObrazPakiet {
    const val NAGL = 14
    const val MAX_PAKIET = 1200
    const val DANE = MAX_PAKIET - NAGL          // 1186 bajtów danych na kawałek
    /**
     * Caps the chunks per frame, so tnij drops any frame over 900 × 1186 = 1,067,400 bytes.
     */
    const val MAX_KAWALKOW = 900
    const val H: Byte = 0x48                    // 'H' – witaj
    const val OBRAZ: Byte = 0x56                 // 'V' – kawałek obrazu
    const val KURSOR: Byte = 0x43                // 'C' – pozycja kursora; 6B
    const val SZER = 1920
    const val WYS = 1080
    /** Maksymalna długość tekstu statystyk w [Zwrot.Staty]. */
    const val S_MAX = 200
    const val K_CO_MS = 300L
    const val DZWIEK: Byte = 0x41               // 'A'
    const val DZW_HZ = 48_000
    const val DZW_PCM = 960
    const val DZW_NAGL = 5
    const val DZW_OGON_MS = 1000L

    /** Zwrot od odbiorcy: 'K' = prośba o klatkę kluczową, 'S' = tekst statystyk. */
    sealed class Zwrot {
        object Klucz : Zwrot()                       // 'K'
        class Staty(val tekst: String) : Zwrot()     // 'S'+tekst
    }

    /** Rozpoznaje zwrot. null = nie nasz (prefiks spoza 'K'/'S' albo
     *  klucz z ogonem). */
    fun zwrot(b: ByteArray, dl: Int): Zwrot? {
        // Rejects lengths of 0 and lengths above 512 before b[0] is read.
        if (dl < 1 || dl > 512) return null
        return when (b[0]) {
            'K'.code.toByte() -> if (dl <= 17) Zwrot.Klucz else null
            // Usuwa znaki sterujące i formatujące z tekstu.
            'S'.code.toByte() -> {
                // Decodes the dl - 1 bytes after the 'S' byte as UTF-8; malformed sequences become
                // replacement characters, and those pass the filter.
                val t = String(b, 1, dl - 1, Charsets.UTF_8).filter {
                    it >= ' ' && it != 0x7F.toChar() && !Character.isISOControl(it) &&
                        Character.getType(it) != Character.FORMAT.toInt()
                }
                // The cut happens after filtering, so up to S_MAX visible characters remain even
                // when control characters were mixed in.
                Zwrot.Staty(t.take(S_MAX))
            }
            else -> null
        }
    }

    /** Odczyt sekcji "udp" odpowiedzi /start: port 1024..65535 i 32-znakowy
     *  szesnastkowy zeton. null, gdy brak lub błędne. */
    fun odpowiedzStart(json: JSONObject?): Udp? {
        val u = json?.optJSONObject("udp") ?: return null
        val port = u.optInt("port", -1)
        val zetStr = u.optString("zeton", "")
        // The regex guarantees exactly 32 hex digits, so the parsing below cannot run short or
        // throw.
        if (port !in 1024..65535 || !Regex("^[0-9a-fA-F]{32}$").matches(zetStr)) return null
        // Each byte comes from two hex digits; for example, "ff" gives 255, which toByte turns
        // into -1.
        val zet = ByteArray(16) { i -> zetStr.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        return Udp(port, zet)
    }

    class Udp(val port: Int, val zeton: ByteArray)

    /** Powitanie: [H][16B zeton] (17B). */
    fun witaj(zeton: ByteArray): ByteArray {
        /**
         * A token of any other length throws IllegalArgumentException.
         */
        require(zeton.size == 16)
        return byteArrayOf(H) + zeton
    }

    /** Pozycja kursora: [KURSOR][x 2B][y 2B][widac 1B] (6B). Współrzędne
     *  przycinane do SZER×WYS. */
    fun kursor(x: Int, y: Int, widac: Boolean): ByteArray {
        // Clamping keeps each coordinate within two bytes; for example, x = 2500 is sent as 1919,
        // which is 0x07 0x7F.
        val xx = x.coerceIn(0, SZER - 1); val yy = y.coerceIn(0, WYS - 1)
        return byteArrayOf(
            KURSOR,
            ((xx shr 8) and 0xFF).toByte(), (xx and 0xFF).toByte(),
            ((yy shr 8) and 0xFF).toByte(), (yy and 0xFF).toByte(),
            if (widac) 1 else 0,
        )
    }

    /** Zapisuje nagłówek pakietu dźwięku: [DZWIEK][nr 4B]. */
    fun dzwiekNaglowek(pak: ByteArray, nr: Long) {
        // Only bytes 0..4 are written, and the rest of pak is left unchanged.
        require(pak.size >= DZW_NAGL)
        pak[0] = DZWIEK
        w32(pak, 1, nr)
    }

    /** Liczba kawałków klatki o danym rozmiarze. */
    fun ileKawalkow(dl: Int): Int = (dl + DANE - 1) / DANE

    /**
     * Klatka ([dane], pierwsze [dl] bajtów) → rozesłane kawałki. Wysyłka przez
     * [wyslij](pakiet, dlPakietu). [pak] rozmiaru ≥ MAX_PAKIET, ponownie używany
     * dla każdego kawałka. Zwraca liczbę kawałków (0, gdy pusto lub ponad limit).
     */
    fun tnij(
        nr: Long,
        dane: ByteArray,
        dl: Int,
        kluczowa: Boolean,
        hevc: Boolean,
        czasMs: Long,
        pak: ByteArray,
        wyslij: (ByteArray, Int) -> Unit,
    ): Int {
        require(pak.size >= MAX_PAKIET)
        if (dl <= 0) return 0
        // For example, dl = 2500 gives n = 3 chunks of 1186, 1186 and 128 bytes; if n is over 900,
        // the method returns 0 and sends nothing.
        val n = ileKawalkow(dl); if (n > MAX_KAWALKOW) return 0
        // The shared header fields are written once; the loop changes only the chunk index at
        // bytes 5..6.
        pak[0] = OBRAZ
        w32(pak, 1, nr)
        w16(pak, 7, n)
        // For example, a key HEVC frame gives 3 and a plain frame gives 0.
        val flagi = (if (kluczowa) 1 else 0) or (if (hevc) 2 else 0)
        pak[9] = flagi.toByte()
        w32(pak, 10, czasMs)
        for (i in 0 until n) {
            w16(pak, 5, i)
            val off = i * DANE; val l = minOf(DANE, dl - off)
            // In the last chunk, bytes after NAGL + l still hold data from earlier chunks, but the
            // length passed to wyslij leaves them out.
            System.arraycopy(dane, off, pak, NAGL, l)
            wyslij(pak, NAGL + l)
        }
        return n
    }

    /**
     * Writes the low 16 bits of v; for example, 900 becomes 0x03 0x84.
     */
    private fun w16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v shr 8).toByte()
        b[o + 1] = v.toByte()
    }

    /**
     * Keeps only the low 32 bits of the Long, so larger nr or czasMs values wrap around.
     */
    private fun w32(b: ByteArray, o: Int, v: Long) {
        b[o] = (v shr 24).toInt().toByte()
        b[o + 1] = (v shr 16).toInt().toByte()
        b[o + 2] = (v shr 8).toInt().toByte()
        b[o + 3] = v.toInt().toByte()
    }
}
