/*
 * Turns MP4 data into Annex B H.264 frames. poczatek must run first, on data holding the avcC box.
 * It stores the SPS and PPS units with start codes, records the size of the NAL length field and
 * resets the frame counter. Each later call to klatka finds the first top-level mdat box and
 * rewrites its length-prefixed NAL units into start-code form. It drops in-band SPS/PPS and puts
 * the stored configuration in front of frames that contain an IDR slice only. The frame number
 * grows by one only when klatka actually returns a frame.
 */
package pl.fendavia.lacze

import java.io.ByteArrayOutputStream

/**
 * Składa kadry wideo w ciąg H.264 (Annex B) wprost z pudełek mp4: bierze konfigurację (SPS/PPS ze
 * skrzynki avcC), za każdym kadrem próbki z mdat (dł. z nagłówka w avcC), a przy kadrze kluczowym
 * wkleja SPS/PPS.
 */
class PulpitMp4 {
    private var nr = 0L
    private var spsPps: ByteArray? = null
    /**
     * Byte width of each NAL length prefix inside mdat: the low two bits of avcC byte 4, plus one.
     * It stays 4 until a configuration is read.
     */
    private var dlugosc = 4

    val gotowy: Boolean get() = spsPps != null

    /** Czyta konfigurację avcC z początku strumienia mp4. */
    fun poczatek(d: ByteArray): Boolean {
        // Cleared first, so any failed parse below leaves gotowy false and makes klatka return
        // null.
        spsPps = null
        nr = 0
        val a = szukaj(d, AVCC)
        if (a < 0) return false
        // Skips the four type letters, so p now points at the avcC body, whose bytes 4 and 5 hold
        // the length size and the SPS count.
        var p = a + 4
        if (p + 6 > d.size) return false
        // Example: 0xFF gives 3 + 1, so 4-byte lengths.
        dlugosc = (d[p + 4].toInt() and 0xff and 0x03) + 1
        val liczbaSps = d[p + 5].toInt() and 0xff and 0x1f
        p += 6
        val wyj = ByteArrayOutputStream()
        repeat(liczbaSps) {
            if (p + 2 > d.size) return false
            val dl = u16(d, p)
            p += 2
            if (dl <= 0 || p + dl > d.size) return false
            wyj.write(START); wyj.write(d, p, dl); p += dl
        }
        if (p + 1 > d.size) return false
        val liczbaPps = d[p].toInt() and 0xff
        p += 1
        repeat(liczbaPps) {
            if (p + 2 > d.size) return false
            val dl = u16(d, p)
            p += 2
            if (dl <= 0 || p + dl > d.size) return false
            wyj.write(START); wyj.write(d, p, dl); p += dl
        }
        // Both lists must be non-empty: a configuration without SPS or without PPS is rejected
        // even if every length fit.
        if (liczbaSps == 0 || liczbaPps == 0) return false
        spsPps = wyj.toByteArray()
        return true
    }

    /** Kadr = jednostki NAL z mdat w postaci Annex B, bez SPS/PPS; `null`, gdy dane są uszkodzone albo puste. */
    fun klatka(d: ByteArray, teraz: Long): KlatkaPulpitu? {
        val konf = spsPps ?: return null
        val m = pudelko(d, MDAT) ?: return null
        var p = m.first
        val koniec = m.second
        val wyj = ByteArrayOutputStream(konf.size + (koniec - p) + 64)
        var ile = 0
        var idr = false
        while (p + dlugosc <= koniec) {
            var dl = 0L
            // Big-endian read of the prefix. For example, with dlugosc 4 the bytes 00 00 01 2C
            // give 300.
            repeat(dlugosc) { dl = (dl shl 8) or (d[p + it].toLong() and 0xff) }
            p += dlugosc
            // A zero length, or one that runs past the end of mdat, rejects the whole frame and
            // leaves nr unchanged.
            if (dl <= 0 || p + dl > koniec) return null
            // The low five bits of the NAL header are the H.264 unit type: 5 is an IDR slice, 7 is
            // SPS and 8 is PPS.
            val typ = d[p].toInt() and 0x1f
            if (typ == 5) idr = true
            // SPS/PPS pomijamy - konfiguracja idzie przed kadrem kluczowym
            if (typ != 7 && typ != 8) {
                wyj.write(START); wyj.write(d, p, dl.toInt()); ile++
            }
            p += dl.toInt()
        }
        if (ile == 0) return null
        var dane = wyj.toByteArray()
        // kadr kluczowy dostaje konfigurację przed sobą
        if (idr) dane = konf + dane
        return KlatkaPulpitu(nr++, idr, dane, teraz, teraz)
    }

    private companion object {
        val START = byteArrayOf(0, 0, 0, 1)
        val AVCC = "avcC".toByteArray(Charsets.US_ASCII)
        val MDAT = "mdat".toByteArray(Charsets.US_ASCII)

        fun u16(d: ByteArray, p: Int) =
            ((d[p].toInt() and 0xff) shl 8) or (d[p + 1].toInt() and 0xff)

        fun szukaj(d: ByteArray, w: ByteArray): Int {
            // Starts at 4 because a box type follows its 4-byte size. It returns the first match
            // found anywhere, not only at box boundaries.
            var i = 4
            while (i <= d.size - w.size) {
                if (w.indices.all { d[i + it] == w[it] }) return i
                i++
            }
            return -1
        }

        /** Pierwsze pudełko o wskazanym typie - para (pierwszy bajt treści, indeks końca). */
        fun pudelko(d: ByteArray, typ: ByteArray): Pair<Int, Int>? {
            var i = 0
            while (i + 8 <= d.size) {
                val r = ((d[i].toLong() and 0xff) shl 24) or ((d[i + 1].toLong() and 0xff) shl 16) or
                    ((d[i + 2].toLong() and 0xff) shl 8) or (d[i + 3].toLong() and 0xff)
                // A size below 8, which includes the special forms 0 and 1, or a box that overruns
                // the buffer ends the walk with null.
                if (r < 8 || i + r > d.size) return null
                if ((0..3).all { d[i + 4 + it] == typ[it] }) return Pair(i + 8, i + r.toInt())
                i += r.toInt()
            }
            return null
        }
    }
}
