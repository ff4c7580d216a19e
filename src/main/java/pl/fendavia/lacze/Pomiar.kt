/*
 * Records timestamps of touch events and of network sends in fixed-size arrays, all guarded by one
 * lock, and turns them into a text report of gaps and delays. dotyk stores each touch's time and
 * handling delay and remembers the oldest touch not yet sent. wyslano stores the send time and the
 * time since that oldest touch, then clears it, so each pair measures finger-to-network delay.
 * zeruj starts a new measurement and raport summarises it with percentiles.
 */
package pl.fendavia.lacze

/**
 * Ślad czasów do pomiaru opóźnień kursora.
 * Przerwy dłuższe niż PAUZA_MS (koniec gestu) nie liczą się jako "zacinka".
 */
object Pomiar {
    /**
     * Capacity of each buffer. Once a counter reaches it, later touches or sends are not stored.
     */
    private const val MAX = 20000
    /** Przerwa wieksza niz to = gest juz sie skonczyl, nie liczymy jako zacinka. */
    private const val PAUZA_MS = 250L
    /** Przerwa wieksza niz to liczy sie jako szarpniecie. */
    private const val SZARP_MS = 40L

    // Wszystkie pola ponizej sa czytane i zmieniane tylko pod tym zamkiem.
    private val zamek = Any()

    // bufory pomiaru, co najwyzej MAX wpisow
    private val czasDotyku = LongArray(MAX)
    private val opoznienieUi = LongArray(MAX) // od czasu zdarzenia do obslugi w appce
    private val czasWysylki = LongArray(MAX)
    private val drogaDoSieci = LongArray(MAX) // od najstarszego niewyslanego dotyku do wysylki
    private var nDotyk = 0
    /**
     * nPost and maxKolejka keep updating even after the send buffer is full.
     */
    private var nWys = 0; private var nPost = 0; private var maxKolejka = 0L
    private var najstarszy = 0L // najstarszy dotyk czekajacy na wysylke
    private var od = 0L // do "N s od zerowania" w raporcie

    /** Zegar pomiaru (ms). */
    @Volatile var zegar: () -> Long = { System.nanoTime() / 1_000_000 }

    /**
     * The arrays are not cleared. Setting the counters to zero is enough, because only indices
     * below them are ever read.
     */
    fun zeruj() = synchronized(zamek) {
        nDotyk = 0; nWys = 0; nPost = 0; maxKolejka = 0; najstarszy = 0
        od = zegar()
    }

    /** Rejestruje dotyk o czasie [czasZdarzenia] i opóźnienie jego obsługi. */
    fun dotyk(czasZdarzenia: Long) = synchronized(zamek) {
        // When the buffer is full, the touch is skipped entirely, including marking najstarszy.
        if (nDotyk < MAX) {
            val teraz = zegar()
            czasDotyku[nDotyk] = czasZdarzenia
            opoznienieUi[nDotyk] = teraz - czasZdarzenia
            nDotyk++
            if (najstarszy == 0L) najstarszy = czasZdarzenia
        }
    }

    /** Rejestruje wysyłkę: [ws] false = POST zamiast WebSocketu, [kolejka] = rozmiar kolejki WebSocketu. */
    fun wyslano(ws: Boolean, kolejka: Long) = synchronized(zamek) {
        if (!ws) nPost++
        if (kolejka > maxKolejka) maxKolejka = kolejka
        // A value of 0 in najstarszy means no touch is waiting, so a send with no preceding touch
        // records a delay of 0.
        if (nWys < MAX) {
            val teraz = zegar()
            czasWysylki[nWys] = teraz
            // czas od najstarszego niewyslanego dotyku do wysylki
            drogaDoSieci[nWys] = if (najstarszy != 0L) teraz - najstarszy else 0L
            nWys++
            najstarszy = 0L
        }
    }

    /**
     * Computes gaps between consecutive timestamps and keeps only those from 0 to PAUZA_MS. Times
     * 0, 16, 32, 500 give gaps 16 and 16; the 468 gap ends the gesture and is dropped.
     */
    private fun przerwy(t: LongArray, n: Int): List<Long> =
        (1 until n).map { t[it] - t[it - 1] }.filter { it in 0..PAUZA_MS }

    /**
     * Nearest-rank percentile: sorted index floor(size*q), capped at the last element. With 10
     * items, q=0.5 picks index 5 and q=0.95 picks index 9.
     */
    private fun pc(l: List<Long>, q: Double): Long {
        if (l.isEmpty()) return 0
        val s = l.sorted()
        return s[minOf(s.size - 1, (s.size * q).toInt())]
    }

    private fun opis(nazwa: String, l: List<Long>): String {
        // Total movement time in ms, at least 1 to avoid dividing by zero. Three gaps over 40 ms
        // in 6000 ms of movement report 30 per minute.
        val grzan = l.sum().coerceAtLeast(1)
        val szarpy = l.count { it > SZARP_MS }
        return "$nazwa: ${l.size} przerw, mediana ${pc(l, 0.5)} ms, " +
            "95% ${pc(l, 0.95)}, 99% ${pc(l, 0.99)}, " +
            "max ${l.maxOrNull() ?: 0}, powyżej $SZARP_MS ms: $szarpy " +
            "(${"%.0f".format(szarpy * 60000.0 / grzan)}/min ruchu)"
    }

    /**
     * Podsumowanie pomiaru: mediana = typowe odczucie,
     * 99% = rzadkie zacinki, max = najgorsza przerwa.
     */
    fun raport(wersja: String): String = synchronized(zamek) {
        val prz = przerwy(czasDotyku, nDotyk)
        val prz2 = przerwy(czasWysylki, nWys)
        val ui = (0 until nDotyk).map { opoznienieUi[it] }
        // Delays above PAUZA_MS are dropped as idle waits. Zeros from sends without a waiting
        // touch are kept.
        val siec = (0 until nWys).map { drogaDoSieci[it] }.filter { it in 0..PAUZA_MS }
        buildString {
            // Integer division gives whole seconds since the last zeruj.
            append("POMIAR KURSORA appka $wersja, ${(zegar() - od) / 1000} s od zerowania").append('\n')
            append(opis("Dotyk (ekran telefonu)", prz)).append('\n')
            val uiMed = pc(ui, 0.5)
            append("Dotyk → appka: mediana $uiMed ms, 99% ${pc(ui, 0.99)}, max ${ui.maxOrNull() ?: 0}").append('\n')
            append(opis("Wysyłka do komputera", prz2)).append('\n')
            val sMed = pc(siec, 0.5)
            append("Palec → wysłanie: mediana $sMed ms, 99% ${pc(siec, 0.99)}, max ${siec.maxOrNull() ?: 0}").append('\n')
            append("Wysyłek $nWys (POST zamiast WebSocketu: $nPost), największa kolejka WebSocketu $maxKolejka B")
        }
    }
}
