/*
 * Lays out a radial menu docked to one screen edge: a button, a ring of fields around it and a fan
 * of options above the chosen field. All angles and offsets are computed as if the button sat at
 * the right edge, and naEkran/zEkranu mirror or swap them onto the actual edge. uklad builds one
 * Uklad snapshot that the layout functions read. katyOpcji turns a chosen field into option
 * angles. cel maps a touch point back to the button, a field or an option.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Geometria koła podłączonego pod dowolną krawędź ekranu.
 *
 * Model: guzik stoi przy krawędzi, pola leżą na pierścieniu r1 (1. poziom),
 * opcje na pierścieniu r2 nad wybranym polem (2. poziom). Kąty liczone są
 * w osiach krawędzi PRAWA; `naEkran` / `zEkranu` odbijają je na pozostałe krawędzie.
 */
object KoloGeometria {

    // ---------- stałe kształtu (uniwersalne, niezależne od ekranu) ----------
    val ROZPIETOSC_POL = Math.toRadians(150.0)  // największy łuk pierścienia pól (rad)
    /**
     * Caps each side of the option fan around π; zakresOpcjiGranica never returns more than this.
     */
    val ZASIEG_OPCJI = Math.toRadians(80.0)     // największe odchylenie wachlarza opcji od osi (rad)
    /**
     * Lower bound for dopasuj, so on a very short edge the rings stay at least 86% of base size
     * and may overflow instead.
     */
    const val SKALA_MIN = 0.86f                 // najmniejsza skala w dopasuj

    /** Wymiary koła. */
    data class Wymiary(
        val guzikR: Float,
        val odKrawedzi: Float,  // odstęp guzika od krawędzi
        val r1: Float,          // pierścień pól
        val poleR: Float,       // promień pola
        val r2: Float,          // pierścień opcji
        val opcjaR: Float,
        val odstep: Float,      // minimalny odstęp między sąsiadami
        val margines: Float,    // z dala od rogów i krawędzi
    ) {
        /**
         * Distance from the button centre to the outer edge of the option ring plus margin; used
         * for scaling and for the button's allowed positions.
         */
        val zasieg: Float get() = r2 + opcjaR + margines   // jak daleko koło sięga od guzika
    }

    /** Krawędź ekranu, przy której stoi guzik. */
    enum class Krawedz {
        PRAWA, LEWA, DOL, GORA;

        /** Krawędź pozioma (DOL/GORA): guzik porusza się po osi X ekranu zamiast Y. */
        val pozioma: Boolean get() = this == DOL || this == GORA
    }

    /**
     * Gdy koło nie mieści się na długości [wys] — skaluje proporcjonalnie pierścienie
     * oraz promienie pól i opcji; skala nie spada poniżej [SKALA_MIN].
     */
    fun dopasuj(w: Wymiary, wys: Float): Wymiary {
        // Scale needed so twice the reach fits the edge length. For example, reach 400 on an edge
        // of 700 gives 0.875, an edge of 600 gives 0.75 raised to 0.86, and an edge of 1000 gives
        // 1.
        val skala = (wys / (2 * w.zasieg)).coerceIn(SKALA_MIN, 1f)
        // No scaling needed, so the same instance is returned.
        if (skala >= 1f) return w
        // Only ring radii and circle radii shrink; button size, edge gap, spacing and margin keep
        // their base values.
        return w.copy(
            r1 = w.r1 * skala,
            poleR = w.poleR * skala,
            r2 = w.r2 * skala,
            opcjaR = w.opcjaR * skala,
        )
    }

    /** Kanoniczna oś X guzika dla krawędzi PIONOWEJ: od krawędzi o (odKrawedzi + guzikR). */
    fun srodekX(szer: Float, prawa: Boolean, w: Wymiary): Float =
        if (prawa) szer - w.odKrawedzi - w.guzikR else w.odKrawedzi + w.guzikR

    // ---------- warstwa kierunku: osie krawędzi PRAWA ↔ ekran ----------

    /** Offset w osiach geometrii → offset ekranu (sx, sy) dla krawędzi [k]. */
    fun naEkran(k: Krawedz, dx: Float, dy: Float): Pair<Float, Float> = when (k) {
        // In geometry axes angle π points away from the right edge, toward the screen's left.
        Krawedz.PRAWA -> dx to dy
        // Mirrors X so angle π points right, into the screen from the left edge.
        Krawedz.LEWA -> -dx to dy
        // Swaps axes, so angle π (dx = -1) becomes screen (0, -1), pointing up from the bottom
        // edge.
        Krawedz.DOL -> dy to dx
        // Angle π becomes screen (0, 1), pointing down from the top edge.
        Krawedz.GORA -> dy to -dx
    }

    /** Odwrotnie do [naEkran]: offset ekranu (sx, sy) → osie geometrii. */
    fun zEkranu(k: Krawedz, sx: Float, sy: Float): Pair<Float, Float> = when (k) {
        Krawedz.PRAWA -> sx to sy
        Krawedz.LEWA -> -sx to sy
        Krawedz.DOL -> sy to sx
        // Exact inverse of the GORA case in naEkran: screen (dy, -dx) is mapped back to (dx, dy).
        Krawedz.GORA -> -sy to sx
    }

    /** Kąt [kat] (rad) w osiach geometrii przeliczony na kąt na ekranie dla krawędzi [k], w stopniach. */
    fun katEkranu(k: Krawedz, kat: Double): Double {
        // Maps a unit vector rather than the angle itself, so the mirroring and swapping for each
        // edge carry over to the angle.
        val (sx, sy) = naEkran(k, cos(kat).toFloat(), sin(kat).toFloat())
        // The result lies in (-180, 180] degrees.
        return Math.toDegrees(atan2(sy.toDouble(), sx.toDouble()))
    }

    /** Punkt na ekranie w odległości [r] od guzika w kierunku [kat] (osie geometrii). */
    fun punkt(u: Uklad, r: Float, kat: Double): Pair<Float, Float> {
        val (sx, sy) = naEkran(u.krawedz, r * cos(kat).toFloat(), r * sin(kat).toFloat())
        return (u.cx + sx) to (u.cy + sy)
    }

    // ---------- stan układu ----------

    /**
     * Rozłożony guzik. Dla PRAWEJ/LEWEJ cy = położenie wzdłuż krawędzi,
     * dla DOL/GORY cx = położenie wzdłuż krawędzi.
     *
     * Pole [prawa] mówi, czy guzik stoi przy krawędzi PRAWA.
     */
    data class Uklad(
        val cx: Float,          // środek guzika
        val cy: Float,          // środek guzika
        val krawedz: Krawedz,
        val szer: Float,
        val wys: Float,
        val w: Wymiary,         // wymiary UŻYTE w tym układzie (bazowe dopasowane do ekranu)
        val katyPol: List<Double>,
        val wzdluz: Float = cy,    // położenie guzika wzdłuż krawędzi
        val dlugosc: Float = wys,  // długość krawędzi (oś sterowania)
    ) {
        /**
         * Only PRAWA gives true; LEWA, DOL and GORA all give false.
         */
        val prawa: Boolean get() = krawedz == Krawedz.PRAWA
    }

    /** Rozpiętość łuku pól mieszcząca się na długości [wys]; 0 dla jednego pola. */
    fun rozpietoscPol(n: Int, wys: Float, w: Wymiary): Double {
        if (n <= 1) return 0.0
        // Sine of the largest half-angle at which a field on r1 still keeps margin and its own
        // radius inside half the edge.
        val d = ((wys / 2 - w.margines - w.poleR) / w.r1).toDouble()
        // If d ≥ 1 the whole half circle fits. For example, half-edge 400, margin 20, field radius
        // 40 and r1 200 give 1.7, so π/2.
        val polowa = if (d >= 1.0) Math.PI / 2 else asin(d.coerceIn(0.0, 1.0))
        // Continuing the example, the span is π capped to 150°. With half-edge 200 instead, d =
        // 0.7, so about 1.55 rad.
        return min(ROZPIETOSC_POL, 2 * polowa)
    }

    /** Granice dopuszczalnego położenia guzika na krawędzi o długości [wys]. */
    fun zakresY(n: Int, wys: Float, w: Wymiary): ClosedFloatingPointRange<Float> {
        val zasieg = w.zasieg
        // The full reach fits on both sides. For example, reach 300 on an edge of 800 allows
        // 300..500.
        if (2f * zasieg <= wys) return zasieg..(wys - zasieg)
        // krótka krawędź: guzik musi zmieścić łuk pól
        val polowa = rozpietoscPol(n, wys, w) / 2
        // On a short edge only the outermost field on the arc, or the button if that is larger,
        // must stay clear of the ends.
        val lo = max(w.r1 * sin(polowa).toFloat() + w.poleR, w.guzikR) + w.margines
        // The lower bound would pass the upper one, so the only allowed position is the middle.
        if (2f * lo >= wys) {            // ciasno: scentruj
            val srodek = wys / 2f
            return srodek..srodek
        }
        return lo..(wys - lo)
    }

    /** Położenie guzika wzdłuż krawędzi dla ułamka [ulamek] jej długości, w granicach [zakresY]. */
    fun guzikY(ulamek: Float, n: Int, wys: Float, w: Wymiary): Float =
        (ulamek.coerceIn(0f, 1f) * wys).coerceIn(zakresY(n, wys, w))

    /** Układ dla krawędzi pionowej: prawej albo lewej. */
    fun uklad(szer: Float, wys: Float, prawa: Boolean, ulamekY: Float, nPol: Int, wBazowe: Wymiary): Uklad =
        uklad(szer, wys, if (prawa) Krawedz.PRAWA else Krawedz.LEWA, ulamekY, nPol, wBazowe)

    /**
     * Cały układ koła dla guzika w ułamku [ulamek] długości krawędzi [krawedz].
     * Pola rozłożone symetrycznie wokół kąta π; pojedyncze pole leży dokładnie na π.
     */
    fun uklad(szer: Float, wys: Float, krawedz: Krawedz, ulamek: Float, nPol: Int, wBazowe: Wymiary): Uklad {
        // Horizontal edges run along the screen width; the other dimension is the distance across,
        // from this edge to the opposite one.
        val dl = if (krawedz.pozioma) szer else wys
        val poprzek = if (krawedz.pozioma) wys else szer
        // Scaling is computed from the length along the edge, so a dock on a horizontal edge uses
        // the screen width.
        val w = dopasuj(wBazowe, dl)
        val wzdluz = guzikY(ulamek, nPol, dl, w)
        val rozp = rozpietoscPol(nPol, dl, w)
        // kąty pól w osiach geometrii, symetryczne wokół π
        val katyPol = (0 until nPol).map { i ->
            val frac = if (nPol == 1) 0.5 else i.toDouble() / (nPol - 1)
            (0.5 - frac) * rozp + Math.PI
        }
        // Distance from the edge to the button centre.
        val zaczep = w.odKrawedzi + w.guzikR
        // środek guzika na ekranie dla danej krawędzi
        val (sx, sy) = when (krawedz) {
            // Along-edge position goes into Y for vertical edges and into X for horizontal ones.
            Krawedz.PRAWA -> poprzek - zaczep to wzdluz
            Krawedz.LEWA -> zaczep to wzdluz
            Krawedz.DOL -> wzdluz to poprzek - zaczep
            Krawedz.GORA -> wzdluz to zaczep
        }
        // wzdluz and dlugosc are passed explicitly because their defaults (cy, wys) are only
        // correct for vertical edges.
        return Uklad(cx = sx, cy = sy, krawedz = krawedz, szer = szer, wys = wys, w = w,
            katyPol = katyPol, wzdluz = wzdluz, dlugosc = dl)
    }

    // ---------- geometria ekranowa ----------

    /** Środki pól na ekranie. */
    fun srodkiPol(u: Uklad): List<Pair<Float, Float>> =
        u.katyPol.map { kat -> punkt(u, u.w.r1, kat) }

    /** Dopuszczalny zakres kątów opcji wokół π, przycięty tak, by opcje mieściły się przed końcami krawędzi. */
    fun zakresOpcji(u: Uklad): ClosedFloatingPointRange<Double> {
        val w = u.w
        // Room toward the start of the edge, which angles above π use (sin is negative there);
        // room toward the end limits angles below π.
        val przod = zakresOpcjiGranica(w, u.wzdluz - w.opcjaR - w.margines)
        val tyl = zakresOpcjiGranica(w, u.dlugosc - w.opcjaR - w.margines - u.wzdluz)
        val st = Math.PI
        return (st - tyl)..(st + przod)
    }

    /** Odchylenie od osi, przy którym opcja na pierścieniu r2 przesuwa się wzdłuż krawędzi o [clamp]. */
    private fun zakresOpcjiGranica(w: Wymiary, clamp: Float): Double {
        // Sine of the deviation at which an option on r2 moves clamp units along the edge.
        val rKat = (clamp / w.r2).toDouble()
        // Enough room gives the full ZASIEG_OPCJI, otherwise asin of the ratio, still capped.
        return if (rKat >= 1.0) ZASIEG_OPCJI else min(ZASIEG_OPCJI, asin(rKat.coerceIn(-1.0, 1.0)))
    }

    /**
     * Kąty [n] opcji nad polem [pole]: wachlarz wyśrodkowany na kącie pola i przesunięty
     * do [zakresOpcji]; gdy się nie mieści — krok między opcjami jest zmniejszany.
     */
    fun katyOpcji(u: Uklad, pole: Int, n: Int): List<Double> {
        // A non-positive count or an out-of-range field index yields no options.
        if (n <= 0 || pole < 0 || pole >= u.katyPol.size) return emptyList()
        val w = u.w
        // Angular step at which adjacent options keep odstep between them. For example, opcjaR 30,
        // odstep 10 and r2 350 give 0.2 rad.
        val stepNom = ((2 * w.opcjaR + w.odstep) / w.r2).toDouble()
        val zakres = zakresOpcji(u)
        val szerokosc = zakres.endInclusive - zakres.start
        // If the fan would be wider than the range, the step is shrunk. For example, 4 options
        // over a width of 0.5 get a step of 0.5/3.
        val krok = if (n > 1 && (n - 1) * stepNom > szerokosc) szerokosc / (n - 1) else stepNom
        val polowa = (n - 1) * krok / 2.0
        // The centre is pulled inward so both ends of the fan stay inside the range.
        val center = u.katyPol[pole].coerceIn(zakres.start + polowa, zakres.endInclusive - polowa)
        val start = center + polowa
        // Angles descend from start, matching katyPol, where index 0 has the largest angle.
        return (0 until n).map { i -> start - i * krok }
    }

    /** Środki opcji na ekranie. */
    fun srodkiOpcji(u: Uklad, katy: List<Double>): List<Pair<Float, Float>> =
        katy.map { kat -> punkt(u, u.w.r2, kat) }

    enum class Co { NIC, GUZIK, POLE, OPCJA }
    /**
     * NIC is a shared instance for "nothing hit"; i is -1 when there is no index.
     */
    data class Cel(val co: Co, val i: Int = -1) { companion object { val NIC = Cel(Co.NIC) } }

    /** Co leży pod punktem ekranu (px, py). */
    fun cel(px: Float, py: Float, u: Uklad, katyOpcji: List<Double>): Cel {
        val w = u.w
        // Turns the touch into geometry axes so the angle can be compared with katyPol and option
        // angles directly.
        val (vx, vy) = zEkranu(u.krawedz, px - u.cx, py - u.cy)   // offset → osie geometrii
        val r = hypot(vx.toDouble(), vy.toDouble()).toFloat()
        // The button's hit area is enlarged by odstep.
        if (r <= w.guzikR + w.odstep) return Cel(Co.GUZIK)
        // Wraps into [0, 2π) so angles near π compare directly with the stored angles.
        val kat = atan2(vy.toDouble(), vx.toDouble()).let { if (it < 0) it + 2.0 * Math.PI else it }
        // Halfway between the rings splits the field zone from the option zone.
        if (r < (w.r1 + w.r2) / 2f) {
            val idx = najblizszy(kat, u.katyPol, ((w.poleR + w.odstep) / w.r1).toDouble())
            return if (idx >= 0) Cel(Co.POLE, idx) else Cel.NIC
        }
        // strefa pierścienia opcji
        if (r <= w.r2 + w.opcjaR + 3 * w.odstep) {
            val idx = najblizszy(kat, katyOpcji, ((w.opcjaR + w.odstep) / w.r2).toDouble())
            return if (idx >= 0) Cel(Co.OPCJA, idx) else Cel.NIC
        }
        return Cel.NIC
    }

    /** Najbliższy z zadanych kątów (z tolerancją), -1 jeśli żaden. */
    private fun najblizszy(kat: Double, katy: List<Double>, minTol: Double): Int {
        if (katy.isEmpty()) return -1
        // Spacing is read from the first two entries, which assumes evenly spaced angles as uklad
        // and katyOpcji produce.
        val krok = if (katy.size > 1) abs(katy[0] - katy[1]) else 0.0
        // The tolerance is half a step, but never below the angular size of one circle.
        val tol = max(krok / 2.0, minTol)
        var best = -1
        var bestD = tol
        for ((i, a) in katy.withIndex()) {
            val d = abs(kat - a)
            // With `<=`, on equal distance the later index wins.
            if (d <= bestD) { bestD = d; best = i }
        }
        return best
    }

    // ---------- przyklejenie ----------

    /** Prawa/lewa połowa ekranu. */
    fun przyklej(x: Float, szer: Float): Boolean = x >= szer / 2f

    /** Górna/dolna połowa ekranu. */
    fun przyklejDol(y: Float, wys: Float): Boolean = y >= wys / 2f
}
