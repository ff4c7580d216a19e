/*
 * Learns where this user's finger lands on each key. It keeps a running average of horizontal
 * offset per letter a–z, a running average of vertical offset per keyboard row, and counts of
 * letter pairs that were confused. dotyk holds each tap in czeka, and cofnij turns a recent held
 * tap into pomylka. The next dotyk on a different letter then records the pair and shifts that
 * letter's X average. Finished words and autocorrections feed the averages directly. Every update
 * is also written to shared preferences, so wczytaj must run first or nothing is persisted.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * MODEL TRAFIANIA. Uczy się, GDZIE w klawiszu pada palec: średnie przesunięcie dx każdej
 * litery (oś X) i średnie dy każdego rzędu (oś Y), oraz które pary liter są mylone.
 *
 * Prefsy "trafianie": n_X / o_X (oś X litery), ny_R / oy_R (oś Y rzędu),
 * p_XY (pary pomyłek). Zmiana wersji schematu czyści pomiary X.
 *
 * [razem] i [paryRazem] są stanem Compose, żeby widoki zależne od modelu się odświeżały.
 */
object Trafianie {
    /**
     * Averages divide by min(n, OKNO), so after 40 observations each new one moves the mean by
     * 1/40 of its difference and older taps fade out.
     */
    private const val OKNO = 40            // do ilu pomiarów liczona jest średnia bieżąca X
    const val MAX_CZESC = 0.25f            // przesunięcie ≤ 1/4 klawisza
    private const val MIN_N = 8            // zanim w ogóle ruszy X
    /**
     * przes scales the mean by n/(n+KURCZ): a mean of 8 over 10 taps gives 8*10/40 = 2.
     */
    private const val KURCZ = 30f          // im mniej obserwacji, tym BARDZIEJ do zera
    private const val PRZEWAGA = 1.8f
    private const val PRZEWAGA_MAX = 6f
    /**
     * Added to both counts in przewaga, so sparse letters give a ratio near 1. Counts 150 and 0
     * give ln(200/50)*1.8 ≈ 2.5.
     */
    private const val PRZEWAGA_ZAPAS = 50f
    private const val WERSJA = 2           // zmiana schematu czyści stare X-pomiary

    private const val COFNIJ_MS = 2000L
    // okno, w którym stuk po cofnięciu liczy się jako poprawka pomyłki
    private const val POPRAWKA_MS = 6000L
    /**
     * Gap between neighbouring keys; ODSTEP + key width is the centre-to-centre distance used in
     * uSasiada.
     */
    private const val ODSTEP = 3.5f
    private class Stuk(val c: Char, val dx: Float, val dy: Float, val szer: Float, val t: Long)
    /**
     * czeka is the latest tap awaiting confirmation or undo; pomylka is an undone tap waiting for
     * the letter that corrects it.
     */
    private var czeka: Stuk? = null
    private var pomylka: Stuk? = null
    private var prefs: SharedPreferences? = null

    private val sr = mutableStateMapOf<Char, Float>()
    private val ile = HashMap<Char, Int>()

    // OŚ Y — bias per rząd (0 "qwertyuiop", 1 "asdfghjkl", 2 "zxcvbnm")
    private const val OKNO_Y = 60
    private const val MAX_Y = 6f   // ograniczenie przesunięcia Y
    /**
     * Rows need 30 observations before przesY returns anything but 0.
     */
    private const val MIN_NY = OKNO_Y / 2
    const val BAZA_Y = 2f
    private val srY = mutableStateMapOf<Int, Float>()
    private val ileY = HashMap<Int, Int>()
    val RZEDY = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")

    private val pary = HashMap<String, Int>()    // ile razy X pomylono z Y
    var razem by mutableStateOf(0); private set
    var paryRazem by mutableStateOf(0); private set

    /** Wczytaj z prefs. Zmiana schematu (wersja) → czysta karta X-pomiarów (pary zostają). */
    fun wczytaj(ctx: Context) {
        val p = ctx.getSharedPreferences("trafianie", Context.MODE_PRIVATE)
        prefs = p
        // Stores with a missing or older version lose only the n_ and o_ keys; row and pair keys
        // survive.
        if (p.getInt("wersja", 1) < WERSJA) {
            p.edit().apply {
                for (c in 'a'..'z') { remove("n_$c"); remove("o_$c") }
                putInt("wersja", WERSJA); apply()
            }
        }
        // Cleared first so a repeated call reloads instead of merging with old values.
        sr.clear(); ile.clear(); srY.clear(); ileY.clear(); pary.clear()
        var n = 0
        for (c in 'a'..'z') {
            val cnt = p.getInt("n_$c", 0)
            if (cnt > 0) {
                // A non-finite stored mean skips the letter entirely, so its count is not loaded
                // either.
                val o = p.getFloat("o_$c", 0f); if (!o.isFinite()) continue
                ile[c] = cnt; sr[c] = o.coerceIn(-20f, 20f); n += cnt
            }
        }
        for (r in RZEDY.indices) {
            val cnt = p.getInt("ny_$r", 0)
            if (cnt > 0) {
                val o = p.getFloat("oy_$r", 0f); if (!o.isFinite()) continue
                ileY[r] = cnt; srY[r] = o.coerceIn(-20f, 20f)
            }
        }
        var pr = 0
        for ((k, v) in p.all) {
            // Only keys made of "p_" plus exactly two lowercase letters, holding a positive Int,
            // count as pairs.
            if (k.length == 4 && k.startsWith("p_") && v is Int && v > 0 &&
                k[2] in 'a'..'z' && k[3] in 'a'..'z') {
                pary[k.substring(2)] = v; pr += v
            }
        }
        razem = n; paryRazem = pr
    }

    /** Stuk w klawisz: dx (i opcjonalne dy) względem środka, szer = szerokość klawisza. */
    fun dotyk(c: Char, dx: Float, szer: Float, dy: Float = Float.NaN) {
        // Read before potwierdz, which clears pomylka.
        val koszBuf = pomylka
        potwierdz()
        if (c !in 'a'..'z' || !dx.isFinite() || szer <= 0) return
        val t = System.currentTimeMillis()
        // Niedługo po cofniętym stuku trafiono inną literę: to poprawka pomyłki.
        if (koszBuf != null && koszBuf.c != c && t - koszBuf.t < POPRAWKA_MS) poprawka(koszBuf, c)
        // With a key width of 100, dx is clamped to ±70.
        val ndx = dx.coerceIn(-szer * 0.7f, szer * 0.7f)
        val ndy = if (dy.isFinite()) dy.coerceIn(-20f, 20f) else Float.NaN
        czeka = Stuk(c, ndx, ndy, szer, t)
    }

    /** Cofnięcie ostatniego stuku: jeśli nastąpiło szybko, stuk zostaje zapamiętany jako pomyłka. */
    fun cofnij() {
        val p = czeka; czeka = null; pomylka = null
        // Only a tap undone within 2000 ms becomes a mistake; any older undo just drops it.
        if (p != null && System.currentTimeMillis() - p.t <= COFNIJ_MS) pomylka = p
    }

    /** Potwierdza stuk: nic już nie czeka na poprawkę. */
    fun potwierdz() { pomylka = null; czeka = null }

    /** Uczenie z litery gotowego słowa, od razu (bez czekania na potwierdzenie). */
    fun zeSlowa(c: Char, dx: Float, szer: Float, dy: Float = Float.NaN) {
        if (c !in 'a'..'z' || !dx.isFinite() || szer <= 0) return
        // Time 0 is harmless here because policz never reads t.
        policz(Stuk(c, dx.coerceIn(-szer * 0.7f, szer * 0.7f),
                    if (dy.isFinite()) dy.coerceIn(-20f, 20f) else Float.NaN,
                    szer, 0))
    }

    /** Cofnięty stuk poprawiony na inną literę: zapisz parę i przesuń średnią X tej litery. */
    private fun poprawka(y: Stuk, x: Char) {
        para(y.c, x)
        // Nothing is learned for X when the two letters are not adjacent in one row.
        uSasiada(y.c, x, y.dx, y.szer)?.let { policzX(x, dx = it) }
    }

    /** Autopoprawka zamieniła [byl] na [mial]. */
    fun zAutopoprawki(byl: Char, mial: Char, dx: Float, szer: Float) {
        if (byl !in 'a'..'z' || mial !in 'a'..'z' || byl == mial ||
            !dx.isFinite() || szer <= 0) return
        para(byl, mial)
        uSasiada(byl, mial, dx.coerceIn(-szer * 0.7f, szer * 0.7f), szer)?.let { policzX(mial, dx = it) }
    }

    private fun para(byl: Char, mial: Char) {
        val k = "$byl$mial"; val n = ((pary[k] ?: 0) + 1)
        pary[k] = n; paryRazem++; prefs?.edit()?.putInt("p_$k", n)?.apply()
    }

    /** dx przeliczone względem sąsiedniego klawisza [mial] w rzędzie [byl]; null, gdy nie sąsiadują. */
    private fun uSasiada(byl: Char, mial: Char, dx: Float, szer: Float): Float? {
        // The row is chosen by byl, so a mial from another row gives j = -1 and null.
        val rz = RZEDY.firstOrNull { byl in it } ?: return null
        val i = rz.indexOf(byl); val j = rz.indexOf(mial)
        if (j < 0 || Math.abs(i - j) != 1) return null
        val d = ODSTEP + szer
        // With 's' tapped at dx -40 and corrected to 'a', key width 100: d = 103.5, so -40 + 103.5
        // = 63.5. That is 63.5 right of 'a''s centre, within the ±70 clamp.
        return (dx + (i - j) * d).coerceIn(-szer * 0.7f, szer * 0.7f)
    }

    /** OŚ X (dx) litery + OŚ Y (dy) jej rzędu. */
    private fun policz(z: Stuk) {
        policzX(z.c, z.dx)
        val rz = RZEDY.indexOfFirst { z.c in it }
        // dy trafia do średniej rzędu tylko, gdy jest znane
        if (rz >= 0 && z.dy.isFinite()) {
            val n = (ileY[rz] ?: 0) + 1; val old = srY[rz] ?: 0f
            // The same windowed mean as policzX, with a window of 60.
            val avg = old + (z.dy - old) / minOf(n, OKNO_Y)
            ileY[rz] = n; srY[rz] = avg
            prefs?.edit()?.putInt("ny_$rz", n)?.putFloat("oy_$rz", avg)?.apply()
        }
    }

    private fun policzX(c: Char, dx: Float) {
        val n = (ile[c] ?: 0) + 1; val old = sr[c] ?: 0f
        val avg = old + (dx - old) / minOf(n, OKNO)
        ile[c] = n; sr[c] = avg
        // Bumping this Compose state makes readers of przes and przewaga recompose.
        razem++
        prefs?.edit()?.putInt("n_$c", n)?.putFloat("o_$c", avg)?.apply()
    }

    /** Przesunięcie X dla litery, ściągane do zera przy małej liczbie obserwacji. */
    fun przes(c: Char, szer: Float): Float {
        val n = ile[c] ?: 0
        // Fewer than 8 observations give no offset at all.
        if (n < MIN_N) return 0f   // za mało obserwacji → 0
        val max = szer * MAX_CZESC
        // The result never exceeds a quarter of the key width, for example ±25 for width 100.
        return (((sr[c] ?: 0f) * n) / (n + KURCZ)).coerceIn(-max, max)
    }

    /** Logarytmiczna przewaga liczby obserwacji lewej litery nad prawą. */
    fun przewaga(lewa: Char, prawa: Char): Float {
        val n = razem   // odczyt stanu, żeby wynik odświeżał się przy nowych obserwacjach
        val nL = (ile[lewa] ?: 0) + PRZEWAGA_ZAPAS
        val nR = (ile[prawa] ?: 0) + PRZEWAGA_ZAPAS
        // Positive when the left letter has more observations; clamped to ±6.
        return (PRZEWAGA * (kotlin.math.ln(nL / nR))).coerceIn(-PRZEWAGA_MAX, PRZEWAGA_MAX)
    }

    /** OŚ Y rzędu — przesunięcie względem bazy [BAZA_Y]; 0 przy zbyt małej liczbie obserwacji. */
    fun przesY(rzad: Int): Float {
        if ((ileY[rzad] ?: 0) < MIN_NY) return 0f
        // An unseen row defaults to BAZA_Y and so yields 0; otherwise the result is clamped to ±6.
        return (((srY[rzad] ?: BAZA_Y) - BAZA_Y).coerceIn(-MAX_Y, MAX_Y))
    }

    /** Najczęstsze pary pomyłek X→Y. */
    fun pomylki(ileNaj: Int = 8): List<Triple<Char, Char, Int>> =
        pary.entries.sortedByDescending { it.value }.take(ileNaj)
            .map { Triple(it.key[0], it.key[1], it.value) }

    /** Zeruje wszystkie obserwacje w pamięci i w prefs. */
    fun zapomnij() {
        czeka = null; pomylka = null
        sr.clear(); ile.clear(); srY.clear(); ileY.clear(); pary.clear()
        razem = 0; paryRazem = 0
        // The version is written back after clear so the next wczytaj sees the current schema.
        prefs?.edit()?.clear()?.putInt("wersja", WERSJA)?.apply()
    }
}
