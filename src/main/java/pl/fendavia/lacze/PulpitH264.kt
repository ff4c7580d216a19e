/*
 * Splits an Annex B H.264 stream at 3- and 4-byte start codes into typed NAL units, and copies out
 * the first SPS and PPS as standalone units with start codes.
 */
package pl.fendavia.lacze

/** Wyszukiwanie nałów w strumieniu H.264 ze startcodami i wyciąganie SPS/PPS. */
object PulpitH264 {

    /** (typ nału, początek nału za startcodem, koniec nału) */
    fun nale(d: ByteArray): List<Triple<Int, Int, Int>> {
        val st = ArrayList<Pair<Int, Int>>()   // (początek startcodu, koniec startcodu)
        var i = 0
        while (i + 3 <= d.size) {
            if (d[i] == 0.toByte() && d[i + 1] == 0.toByte()) {
                // The 3-byte form 00 00 01 is checked first, then the 4-byte form 00 00 00 01; the
                // scan skips past each code it finds.
                if (d[i + 2].toInt() == 1) { st.add(i to i + 3); i += 3; continue }
                if (i + 4 <= d.size && d[i + 2].toInt() == 0 && d[i + 3].toInt() == 1) {
                    st.add(i to i + 4); i += 4; continue
                }
            }
            i++
        }
        val r = ArrayList<Triple<Int, Int, Int>>()
        for (k in st.indices) {
            val (_, mie) = st[k]
            // Each unit runs up to the next start code, or to the end of the data for the last
            // one.
            val koniec = if (k + 1 < st.size) st[k + 1].first else d.size
            // Type is the low 5 bits of the first byte, e.g. 0x67 gives 7 (SPS) and 0x68 gives 8
            // (PPS).
            val typ = if (mie < koniec) d[mie].toInt() and 0x1F else null   // pusty nał pomijamy
            if (typ != null) r.add(Triple(typ, mie, koniec))
        }
        return r
    }

    /** SPS i PPS, każdy poprzedzony startcodem 00 00 00 01, albo null, gdy któregoś brak */
    fun spsPps(d: ByteArray): Pair<ByteArray, ByteArray>? {
        val n = nale(d)
        // Only the first SPS and the first PPS are used.
        val sps = n.find { it.first == 7 } ?: return null
        val pps = n.find { it.first == 8 } ?: return null
        val start = byteArrayOf(0, 0, 0, 1)
        return (start + d.copyOfRange(sps.second, sps.third)) to
            (start + d.copyOfRange(pps.second, pps.third))
    }
}
