/*
 * Reassembles numbered desktop frames from pieces that arrive out of order. dodaj files each piece
 * or parity packet into a per-frame Czeka, kept in a TreeMap by frame number. nastepna hands
 * frames out in order from nast, and prosbyN periodically asks the sender for gaps. All three
 * share nast, czeka and braki, and a reset through odKluczowej drops every pending frame and
 * raises the key-frame request that zabierzProsbe returns once. Arrival delays go through droga,
 * and its congestion time together with the loss latch decides in chceZapas whether parity is
 * requested.
 */
package pl.fendavia.lacze

import java.nio.ByteBuffer
import java.util.TreeMap

/** Składa klatki pulpitu z kawałków. Pojedynczy brakujący kawałek grupy odtwarza
 *  z pakietu zapasu (XOR), o pozostałe braki prosi nadawcę, a z czasów dojścia
 *  pakietów wykrywa zator łącza. */
class SkladaczZDosylka {
    /**
     * Pending frame with n pieces. ile and bajty grow only through wstaw, and dodaj and odtworz
     * fill only empty slots, so when pelna is true every slot is filled.
     */
    private class Czeka(val n: Int, val idr: Boolean, val czas: Long) {
        val kawalki = arrayOfNulls<ByteArray>(n)
        var ile = 0
        var bajty = 0
        /** Pakiety zapasu: zapas[j] obejmuje kawałki j, j + k, j + 2k… (k = zapas.size). */
        var zapas: Array<ByteArray?>? = null
        var naj = -1 // najdalszy otrzymany kawałek
        val pelna: Boolean get() = ile == n
        fun wstaw(i: Int, kaw: ByteArray) { kawalki[i] = kaw; ile++; bajty += kaw.size }
        /** Odtwarza z zapasu (XOR) jedyny brakujący kawałek grupy, do której należy kawałek i. */
        fun odtworz(i: Int): Boolean {
            val z = zapas ?: return false
            val k = z.size
            val off = i % k
            val dos = z[off] ?: return false
            if (dos.size <= 2) return false              // za krótki na nagłówek długości
            // Recovery covers pieces off, off+k and so on below n, and it works only when exactly
            // one of them is missing. For example, k = 3, n = 7 and off = 1 covers pieces 1 and 4.
            val musi = (off until n step k).filter { kawalki[it] == null }
            val brak = if (musi.size == 1) musi[0] else return false
            // The parity holds a 2-byte big-endian length followed by the XOR of the group's
            // payloads. XOR-ing each present piece's length and bytes back out leaves the missing
            // piece's length and bytes.
            val suma = dos.copyOf()
            for (q in off until n step k) {
                val kq = kawalki[q] ?: continue
                if (kq.size > suma.size - 2) return false // kawałek dłuższy niż zapas
                suma[0] = (suma[0].toInt() xor (kq.size ushr 8)).toByte()
                suma[1] = (suma[1].toInt() xor kq.size).toByte()
                for (b in kq.indices) suma[2 + b] = (suma[2 + b].toInt() xor kq[b].toInt()).toByte()
            }
            val praw = ((suma[0].toInt() and 0xff) shl 8) or (suma[1].toInt() and 0xff)
            if (praw !in 1..suma.size - 2) return false  // niepoprawna długość po XOR
            wstaw(brak, suma.copyOfRange(2, 2 + praw))
            return true
        }
    }

    /** Brak składu od chwili `od`: prośby co PONOW ms, po PODDAJ ms skład jest porzucany. */
    private class Brak(val od: Long) { var prosba = -PONOW }

    /**
     * Ordered by frame number, so headMap can drop everything up to a delivered frame and an
     * ascending scan finds the oldest full key frame.
     */
    private val czeka = TreeMap<Long, Czeka>()
    /**
     * Start of a gap for each frame number, kept until nastepna passes that number.
     */
    private val braki = HashMap<Long, Brak>()
    /**
     * Next frame to deliver; -1 means nothing is accepted until a key frame arrives.
     */
    private var nast = -1L
    /**
     * Loss latch, set by recovery or by requests and turned into the time strataT by chceZapas.
     */
    private var strata = false
    private var strataT = -PO_ZATORZE - 1
    var zgubione = 0; private set
    var prosby = 0; private set
    /** Ustawiana, gdy trzeba poprosić nadawcę o klatkę kluczową. */
    private var prosbaOKlucz = false
    fun zabierzProsbe(): Boolean { val p = prosbaOKlucz; prosbaOKlucz = false; return p }
    /**
     * Drops every pending frame and gap record and counts the loss in zgubione, so the next
     * accepted piece must belong to a key frame.
     */
    private fun odKluczowej() { nast = -1; czeka.clear(); braki.clear(); zgubione++; prosbaOKlucz = true }

    /** Liczba kawałków odtworzonych z zapasu. */
    var odtworzone = 0; private set
    private var sprawdzone = 0L

    fun dodaj(b: ByteArray, dl: Int, odebrano: Long) {
        val zap = PulpitPakiet.czytaj(b, dl, PulpitPakiet.ZAPAS)
        // A packet accepted by the parity reading is treated as parity; otherwise it is read as a
        // normal piece, and unreadable packets are ignored.
        val p = zap ?: PulpitPakiet.czytaj(b, dl) ?: return
        droga(p.czas, odebrano)
        // Zbyt daleki skok numeru klatki: zaczynamy od klatki kluczowej.
        if (nast >= 0 && p.nr - nast > 120) odKluczowej()
        if (nast < 0) {
            if (!p.idr) { prosbaOKlucz = true; return }
            nast = p.nr
        }
        if (p.nr < nast) return
        if (p.n < 0 || p.i < 0) return
        val k = czeka.getOrPut(p.nr) { Czeka(p.n, p.idr, p.czas) }
        if (k.n != p.n) return
        if (zap != null && zap.grup <= 0) return
        // The payload is everything from byte 14 up to dl.
        val kaw = b.copyOfRange(PulpitPakiet.NAGL, dl)
        if (zap != null) {
            val z = k.zapas ?: arrayOfNulls<ByteArray>(zap.grup).also { k.zapas = it }
            if (zap.i !in z.indices) return
            z[zap.i] = kaw
            // Once parity has arrived, prosbyN checks all n slots of this frame even when it is
            // the last one.
            k.naj = k.n
        } else {
            if (p.i !in k.kawalki.indices) return
            if (k.kawalki[p.i] != null) return            // retransmisja — nie licz podwójnie
            k.wstaw(p.i, kaw)
            if (p.i > k.naj) k.naj = p.i
        }
        // Recovery is tried for the group of the piece just stored, and a success also counts as
        // loss so that chceZapas keeps parity on.
        if (k.odtworz(p.i)) { odtworzone++; strata = true }
    }

    /** Dla każdego okna OKNO_MS zapamiętuje najmniejsze opóźnienie dojścia; gdy minimum
     *  poprzedniego okna przewyższa najmniejsze z zapamiętanych o ponad ZATOR, notuje zator. */
    private var okno = -1L
    private val najkr = LongArray(120) { Long.MAX_VALUE }

    private fun droga(czas: Long, odebrano: Long) {
        // The delay is taken modulo 2^32 and sign-extended, so wrapped timestamps still give small
        // values. Low bits odebrano 5 and czas 0xFFFFFFF0 give 21; odebrano 0 and czas 10 give
        // -10.
        var roznica = (odebrano - czas) and 0xffffffffL
        if (roznica >= 0x80000000L) roznica -= 0x100000000L
        val klucz = odebrano / OKNO_MS
        val i = (klucz % najkr.size).toInt()
        if (klucz != okno) {
            // On entering a new 500 ms window, the finished window's minimum is compared with the
            // smallest value in the 120-slot ring, about 60 s of windows. A rise above 80 ms
            // records congestion now, and the new slot then starts from this delay.
            if (okno >= 0 && najkr[(okno % najkr.size).toInt()] - najkr.min() > ZATOR) zatorT = odebrano
            najkr[i] = roznica
            okno = klucz
        } else if (roznica < najkr[i]) najkr[i] = roznica
    }

    private var zapasT = -ZAPAS_CO
    private var zatorT = -PO_ZATORZE - 1
    /** Najwyżej raz na ZAPAS_CO ms zgłasza potrzebę zapasu, gdy w ostatnich 60 s
     *  była strata, a od ostatniego zatoru minęło co najmniej 60 s. */
    fun chceZapas(teraz: Long): Boolean {
        // Initial values of -60001 mean no parity is requested before any loss, while congestion
        // that never happened blocks nothing.
        if (strata) { strata = false; strataT = teraz }
        if (teraz - strataT > PO_ZATORZE || teraz - zatorT < PO_ZATORZE
            || teraz - zapasT < ZAPAS_CO) return false
        zapasT = teraz; return true
    }

    /** Zwraca klatkę `nast`, gdy jest pełna; inaczej przeskakuje do najstarszej
     *  pełnej klatki kluczowej. */
    fun nastepna(odebrano: Long): KlatkaPulpitu? {
        if (nast < 0) return null
        var k = czeka[nast]
        if (k == null || !k.pelna) {
            if (czeka.size < 2) return null
            val klucz = czeka.entries.firstOrNull { it.value.idr && it.value.pelna }
                ?: return null
            nast = klucz.key
            k = klucz.value
        }
        var bufor = ByteArray(k.bajty)
        var pos = 0
        // The !! cannot fail, because pelna implies every slot is filled.
        for (p in k.kawalki) { p!!.copyInto(bufor, pos); pos += p.size }
        val klatka = KlatkaPulpitu(nast, k.idr, bufor, k.czas, odebrano)
        // Everything up to the delivered frame is discarded, including skipped incomplete frames.
        czeka.headMap(nast, true).clear()
        if (braki.isNotEmpty()) braki.keys.removeAll { it <= nast }
        nast++
        return klatka
    }

    /** Najwyżej co 4 ms przegląda składy od `nast` do ostatniego i buduje prośby
     *  o brakujące kawałki (po NA_PROSBE w pakiecie 'N'). Brak trwający ponad
     *  PODDAJ ms porzuca skład i żąda klatki kluczowej. */
    fun prosbyN(teraz: Long): List<ByteArray> {
        if (nast < 0 || czeka.isEmpty() || teraz - sprawdzone < 4) return emptyList()
        sprawdzone = teraz
        val koniec = czeka.lastKey()
        var m: MutableList<Pair<Long, Int>>? = null
        var nr = nast
        while (nr <= koniec) {
            val k = czeka[nr]
            // The last frame is checked only below naj, since its later pieces may still be in
            // flight; a frame with no pieces at all has nothing to check.
            val n = if (k == null) 0 else if (nr < koniec) k.n else k.naj
            val szczeliny = k != null && (k.pelna ||
                (0 until n).all { k.kawalki[it] != null })
            if (!szczeliny) {
                val brak = braki.getOrPut(nr) { Brak(teraz) }
                // A gap older than 400 ms abandons every pending frame and asks for a key frame
                // instead.
                if (teraz - brak.od > PODDAJ) { odKluczowej(); return emptyList() }
                // Requests start after 8 ms and repeat every PONOW ms; prosba starts at -PONOW so
                // the first request is not delayed further.
                if (teraz - brak.od >= ZWLOKA && teraz - brak.prosba >= PONOW) {
                    brak.prosba = teraz
                    val lista = m ?: mutableListOf<Pair<Long, Int>>().also { m = it }
                    if (k == null) lista.add(nr to CALA)   // cały skład zaginął
                    else for (i in 0 until n) if (k.kawalki[i] == null) lista.add(nr to i)
                }
            }
            nr++
        }
        if (m != null) strata = true                 // braki w składach to też strata
        return m?.chunked(NA_PROSBE)?.map { porcja ->
            prosby++
            val b = java.nio.ByteBuffer.allocate(1 + porcja.size * 6).put('N'.code.toByte())
            // After the 'N' byte, each entry is a 4-byte frame number and a 2-byte index, both
            // big-endian. For example, 70 entries make three packets of 193, 193 and 37 bytes.
            for ((n, o) in porcja) b.putInt(n.toInt()).putShort(o.toShort())
            b.array()
        } ?: emptyList()
    }

    companion object {
        private const val OKNO_MS = 500L             // długość okna pomiaru opóźnienia
        private const val MAX_CZEKA = 120L
        private const val ZATOR = 80L                // wzrost opóźnienia uznawany za zator
        private const val PO_ZATORZE = 60_000L       // po zatorze zapas wstrzymany
        private const val ZAPAS_PO = 60_000L
        private const val ZAPAS_CO = 500L            // najwyżej 2 zgłoszenia zapasu na sekundę
        private const val PONOW = 90L                // odstęp ponownych próśb
        private const val PODDAJ = 400L              // po tylu ms braku skład jest porzucany
        private const val ZWLOKA = 8L                // zwłoka przed pierwszą prośbą
        const val NA_PROSBE = 32                     // braków w jednym pakiecie prośby
        const val CALA = 0xFFFF                      // prośba o cały skład
    }
}
