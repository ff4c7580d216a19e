/*
 * Reads a JSON singing map into validated, start-ordered notes, then scores a run frame by frame.
 * Each frame locates the note sounding at time t by binary search, compares the sung pitch with it
 * modulo one octave, and books the elapsed time as hit or missed. Punkty keeps the previous frame
 * time, so frames must come in time order and przeskok must be called after a jump.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/** Gra w śpiewanie: mapa `.pmap` z nutami w czasie oraz punktacja po czasie z oknem
 *  tolerancji wysokości. */
object SpiewGra {
    /** Okno trafienia: ±1 półton. */
    const val TOLERANCJA = 1.0
    /**
     * A map with zero notes or more than this many is rejected.
     */
    const val MAX_NUT = 5000
    const val PUNKTY_MAX = 10_000

    /** Jedna nuta mapy. `m` = wysokość MIDI, `s`/`d` = początek i czas trwania w ms. */
    data class Nuta(val s: Int, val d: Int, val m: Int) { val k get() = s + d }

    /** Mapa `.pmap` (JSON). Klucze: `id`, `artysta`, `tytul`, `dlugosc_ms` oraz
     *  `nuty` — tablica obiektów `{"s":…,"d":…,"m":…}` posortowana po `s`. */
    data class Mapa(
        val id: String,
        val artysta: String,
        val tytul: String,
        val dlugosc: Int,
        val nuty: List<Nuta>
    ) {
        /** Najniższy i najwyższy dźwięk mapy. */
        val min: Int = nuty.minOf { it.m }
        /**
         * These initialisers throw on an empty list, so they rely on odczyt accepting at least one
         * note.
         */
        val max: Int = nuty.maxOf { it.m }
        val pierwsza: Int = nuty.first().s
    }

    /** Odczyt mapy z JSON; null = mapa nieczytelna lub poza dopuszczalnymi granicami. */
    fun mapa(tekst: String?): Mapa? = tekst?.let {
        // Any JSON error, such as a missing key or wrong type, turns into null instead of an
        // exception.
        try {
            odczyt(it)
        } catch (e: Exception) {
            null
        }
    }

    private fun odczyt(tekst: String): Mapa? {
        val k = JSONObject(tekst)
        val ar = k.getJSONArray("nuty")
        if (ar.length() !in 1..MAX_NUT) return null
        val lista = ArrayList<Nuta>(ar.length())
        var ost = -1
        for (i in 0 until ar.length()) {
            val o = ar.getJSONObject(i)
            val n = Nuta(o.getInt("s"), o.getInt("d"), o.getInt("m"))
            // Only falling start times are rejected, so equal starts are allowed.
            if (n.s < 0 || n.d !in 1..60_000 || n.m !in 24..108 || n.s < ost)
                return null   // ujemne/pusta/spoza skali/poza kolejnością
            ost = n.s
            lista += n
        }
        // The length is never shorter than the end of the last note: a declared 3000 with a last
        // note ending at 3500 gives 3500.
        return Mapa(
            id = k.optString("id").take(80),
            artysta = k.optString("artysta").czysty(),
            tytul = k.optString("tytul").czysty().ifEmpty { "Piosenka" },
            dlugosc = maxOf(k.optInt("dlugosc_ms", lista.last().k), lista.last().k),
            nuty = lista
        )
    }

    /**
     * Removes control characters, trims, then keeps at most 80 characters.
     */
    private fun String.czysty(): String = filterNot(Char::isISOControl).trim().take(80)

    /** Indeks nuty trwającej w chwili `t` lub -1 (cisza / między nutami); szukanie binarne. */
    fun nutaW(mapa: Mapa, t: Int): Int {
        // Finds the last note with s <= t, then walks back to the latest one with t < k. With notes (0, 500) and (1000,
        // 200), t=700 picks note 0, which has already ended, so the result is -1.
        var lo = 0; var hi = mapa.nuty.size - 1; var best = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (mapa.nuty[mid].s <= t) { best = mid; lo = mid + 1 } else hi = mid - 1
        }
        var i = best
        while (i >= 0 && t >= mapa.nuty[i].k) i--
        return i
    }

    /** Trafienie z akceptacją oktawy — liczy się odległość w obrębie oktawy. */
    fun trafia(spiewana: Double?, cel: Int): Boolean =
        spiewana != null && abs(odleglosc(spiewana, cel)) <= TOLERANCJA

    /** Odległość od celu w półtonach, sprowadzona do jednej oktawy (-6..6). */
    fun odleglosc(spiewana: Double, cel: Int): Double {
        // Kotlin's % keeps the sign of the dividend. For a sung 73.5 against a target of 60, 13.5
        // % 12 gives 1.5, which counts as a hit.
        var d = (spiewana - cel) % 12.0
        if (d > 6.0) d -= 12.0
        return if (d < -6.0) d + 12.0 else d
    }

    /** Punktacja przebiegu: ramki odczytu dodają czas trafiony lub chybiony do bieżącej nuty.
     *  Cisza i ramki cofające się w czasie nic nie punktują. */
    class Punkty(private val mapa: Mapa) {
        val trafioneMs = IntArray(mapa.nuty.size)
        var minieteMs = 0
            private set
        private val razem = mapa.nuty.sumOf { it.d }.toDouble()
        private var ost = Int.MIN_VALUE

        /** Np. po przeskoku/pętli: pierwsza ramka nowego biegu to czysta baza, bez przyrostu czasu. */
        fun przeskok() { ost = Int.MIN_VALUE }

        fun ramka(t: Int, spiewana: Double?) {
            // The gap is clamped to 0..50 ms, so a long pause credits at most 50 ms and a backward
            // frame credits nothing.
            val dt = if (ost == Int.MIN_VALUE) 0 else (t - ost).coerceIn(0, 50)
            ost = t
            val i = SpiewGra.nutaW(mapa, t)
            if (i < 0 || dt == 0) return
            if (SpiewGra.trafia(spiewana, mapa.nuty[i].m)) trafioneMs[i] += dt
            else minieteMs += dt
        }

        /**
         * With 2000 ms of notes and 1500 ms hit, the score is 0.75 × 10000 = 7500.
         */
        val wynik: Int
            get() = (trafioneMs.sum() / razem * PUNKTY_MAX).roundToInt().coerceIn(0, PUNKTY_MAX)

        /** 0..1 — jaka część nuty została trafiona. */
        fun trafienie(i: Int): Double = (trafioneMs[i].toDouble() / mapa.nuty[i].d).coerceIn(0.0, 1.0)

        /**
         * Counts notes that are at least half hit.
         */
        val zaliczone: Int
            get() = mapa.nuty.indices.count { trafienie(it) >= 0.5 }
    }
}
