/*
 * Seals and opens frames with AES-GCM under one 32-byte key. The nonce is a 4-byte direction tag
 * followed by the frame's 64-bit counter. zamknij increments the send counter and writes it as the
 * frame header, then encrypts the content after it. otworz reads the header and drops numbers that
 * are too old or already seen. It then decrypts and only on success records the number in the
 * receive window, made of najw and the widziane bitmap.
 */
package pl.fendavia.lacze

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Szyfr „koperty” ramki dalekiego zasięgu: AES-256-GCM, nonce złożony z kierunku
 * i licznika ramek danej strony.
 *
 * Ramka to `licznik 64 bity` z przodu, potem szyfrogram i `tag 128 bit` — odbiorca
 * widzi licznik zanim zacznie odszyfrowywać.
 */
class SzyfrDaleko(
    klucz: ByteArray,
    // kierunek własnych ramek i kierunek ramek drugiej strony — pierwsze 4 bajty nonce.
    private val moj: Int = APPKA,
    private val obcy: Int = SERWER,
) {
    init {
        // Only 32-byte keys, which means AES-256, are accepted; any other size throws
        // IllegalArgumentException when the object is built.
        require(klucz.size == 32)
    }

    private val key = SecretKeySpec(klucz, "AES")
    private val wysyl = Cipher.getInstance("AES/GCM/NoPadding")
    private val odbior = Cipher.getInstance("AES/GCM/NoPadding")
    private var licznik = 0L
    private var najw = 0L
    private val widziane = LongArray(OKNO / 64)

    private fun nonce(kier: Int, b: ByteArray, od: Int) = ByteArray(12).also { n ->
        for (i in 0 until 4) n[i] = (kier ushr (24 - i * 8)).toByte()
        b.copyInto(n, 4, od, od + 8)
    }

    /** Domknij treść kopertą: licznik z przodu, tag z tyłu. */
    @Synchronized
    fun zamknij(tresc: ByteArray): ByteArray {
        // Pre-increment makes the first frame number 1, because otworz rejects 0.
        val nr = ++licznik
        // For example, 100 bytes of content give a 124-byte frame: 8 header bytes, 100 ciphertext
        // bytes and a 16-byte tag.
        val out = ByteArray(tresc.size + NADMIAR)
        for (i in 0 until 8) out[i] = (nr ushr (56 - i * 8)).toByte()
        // The nonce is read from out after the header is written, so it always matches the counter
        // the receiver will see.
        wysyl.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(moj, out, 0)))
        wysyl.doFinal(tresc, 0, tresc.size, out, 8)
        return out
    }

    private fun byl(nr: Long): Boolean {
        // Masking with OKNO-1 gives nr mod 2048; for example, nr 2050 maps to bit 2 of word 0.
        val i = (nr and (OKNO - 1).toLong()).toInt()
        return widziane[i / 64] ushr (i % 64) and 1L == 1L
    }

    private fun zapamietaj(nr: Long) {
        // Only a new maximum moves the window forward.
        if (nr > najw) {
            // przeskok o całe okno lub więcej czyści wszystko; krótszy czyści tylko
            // numery pominięte między dawnym maksimum a nowym.
            if (nr - najw >= OKNO) widziane.fill(0)
            else for (u in najw + 1 until nr) {
                // Skipped slots still hold bits from numbers 2048 lower, so they must be cleared
                // before they count as unseen.
                val i = (u and (OKNO - 1).toLong()).toInt()
                widziane[i / 64] = widziane[i / 64] and (1L shl (i % 64)).inv()
            }
            najw = nr
        }
        val i = (nr and (OKNO - 1).toLong()).toInt()
        widziane[i / 64] = widziane[i / 64] or (1L shl (i % 64))
    }

    /**
     * Otwórz kopertę. Pamiętamy OKNO ostatnich numerów, nie jeden ostatni:
     * dopuszczamy cofnięcie do OKNO za maksimum, o ile ten numer jeszcze nie przyszedł.
     * Zwraca null dla ramki za krótkiej, za długiej, powtórzonej lub nieprawidłowej.
     */
    fun otworz(b: ByteArray, dl: Int): ByteArray? {
        // The frame must hold at least one byte beyond the 24 bytes of header and tag, and at most
        // 1200 bytes.
        if (dl <= NADMIAR || dl > 1200) return null
        var nr = 0L
        for (i in 0 until 8) nr = nr shl 8 or (b[i].toLong() and 0xff)
        // With najw 5000, number 2952 is rejected and 2953 passes if its bit is clear. Numbers
        // above najw skip the bitmap check.
        if (nr <= 0 || nr <= najw - OKNO || (nr <= najw && byl(nr))) return null
        // A bad tag or any other failure returns null and leaves the window unchanged.
        return try {
            odbior.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(obcy, b, 0)))
            // numer zapamiętujemy dopiero po udanym odszyfrowaniu.
            odbior.doFinal(b, 8, dl - 8).also { zapamietaj(nr) }
        } catch (e: Throwable) { null }
    }

    companion object {
        /** licznik + tag */
        const val NADMIAR = 8 + 16
        /**
         * These are the default direction tags; the other side must use them in swapped order.
         */
        const val APPKA = 0x41505031 // „APP1"
        const val SERWER = 0x53455231 // „SER1"
        // okno numerów, które jeszcze trzymamy — musi być potęgą dwójki, bo
        // siedzi w tablicy bitów 64-bitowych.
        private const val OKNO = 2048
    }
}
