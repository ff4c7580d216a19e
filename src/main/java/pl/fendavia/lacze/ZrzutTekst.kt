/*
 * Turns finger gestures on a view into a selection frame on an image, and maps the frame back.
 * `dopasuj` gives where the image sits inside the view as (ox, oy, ow, oh). `ramkaZPalca`, `rogi`
 * and `przesunRog` all take that array, so it must be recomputed whenever the view or image size
 * changes. Frames are kept as fractions 0..1 of the image and become pixels only through
 * `piksele`. The object also normalises option strings to known values, places circles on an arc
 * with hit testing, and formats counts and text previews.
 */
package pl.fendavia.lacze

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Logika zrzutu ekranu/tekstu zaznaczanego palcem — BEZ Androida.
 */
object ZrzutTekst {

    /**
     * Frames whose width or height is below this fraction fail `Ramka.ok`, so a tap or tiny drag
     * yields no frame.
     */
    const val MIN_BOK = 0.01   // najmniejszy bok ramki, jako ułamek obrazu

    /** Nazwy akcji rozpoznawane przez `akcja`; nieznana nazwa daje `"zrzut"`. */
    val AKCJE = listOf("zrzut", "zrzutKawalek", "tekst", "kawalek")
    val SCREEN = listOf("oba", "kopiuj", "zapisz")
    val WYGLADY = listOf("luk", "podglad")

    /**
     * DOKĄD trafia wynik. `"oba"` = schowek telefonu I komputera.
     */
    val SCHOWKI = listOf("oba", "telefon", "komputer")

    /**
     * A null or unknown value fails the `in` test and falls back to the default, so `!!` is
     * reached only for a listed string.
     */
    fun screen(s: String?) = if (s in SCREEN) s!! else "oba"
    fun akcja(s: String?) = if (s in AKCJE) s!! else "zrzut"
    fun wyglad(s: String?) = if (s in WYGLADY) s!! else "luk"
    fun schowek(s: String?) = if (s in SCHOWKI) s!! else "oba"

    /** Idzie do schowka KOMPUTERA? Tak dla wszystkiego poza „telefon”. */
    fun doKomputera(schowek: String) = schowek != "telefon"
    /**
     * "oba" passes both this and `doKomputera`, so it sends the result to both clipboards.
     */
    fun doTelefonu(schowek: String) = schowek != "komputer"

    /**
     * Prostokąt (ox, oy, ow, oh) obrazu PO DOPASOWANIU do pola (poleSzer, poleWys) BEZ przycięcia,
     * wyśrodkowany. Przy złych wymiarach same zera.
     */
    fun dopasuj(poleSzer: Float, poleWys: Float, obrazSzer: Int, obrazWys: Int): FloatArray {
        if (poleSzer <= 0f || poleWys <= 0f || obrazSzer <= 0 || obrazWys <= 0) return FloatArray(4)
        // The smaller of the two scales is used so the whole image fits. Example: a 1000×500 view
        // and a 400×400 image give scales 2.5 and 1.25, so s=1.25. The image becomes 500×500 at
        // offset (250, 0).
        val k = poleSzer.toFloat() / obrazSzer.toFloat()
        val h = poleWys.toFloat() / obrazWys.toFloat()
        val s = kotlin.math.min(k, h)
        val ow = obrazSzer * s; val oh = obrazWys * s
        return floatArrayOf((poleSzer - ow) / 2f, (poleWys - oh) / 2f, ow, oh)
    }

    /**
     * Holds x, y, w, h as fractions of the image, independent of its pixel size.
     */
    data class Ramka(val x: Double, val y: Double, val w: Double, val h: Double) {
        /** Czy ramka jest skończona, leży w 0..1 i ma boki co najmniej `MIN_BOK`. */
        fun ok(): Boolean =
            listOf(x, y, w, h).all { !it.isNaN() && !it.isInfinite() } &&
                x >= 0 && y >= 0 && x < 1 && y < 1 &&
                w >= MIN_BOK && h >= MIN_BOK &&
                w <= 1 && h <= 1 && x + w <= 1.000001 && y + h <= 1.000001

        /** Na px obrazu szer×wys: (x, y, szerokość, wysokość), każdy bok co najmniej 1 px
         *  i bez wychodzenia poza obraz. */
        fun piksele(szer: Int, wys: Int): IntArray {
            // The start is clamped to the last pixel and the end to at least start+1, so even a
            // zero-width frame gives 1 px. Example: x=0.25, w=0.5 on 200 px gives px=50, end 150,
            // pw=100.
            val px = (x * szer).toInt().coerceIn(0, szer - 1)
            val py = (y * wys).toInt().coerceIn(0, wys - 1)
            val pw = ((x + w) * szer).toInt().coerceIn(px + 1, szer) - px
            val ph = ((y + h) * wys).toInt().coerceIn(py + 1, wys) - py
            return intArrayOf(px, py, pw, ph)
        }
    }

    /**
     * Palec na ekranie (px) → ramka na obrazie (0..1). Patrz `dopasuj`.
     */
    fun ramkaZPalca(ax: Float, ay: Float, bx: Float, by: Float, obraz: FloatArray): Ramka? {
        // The array must hold at least four values in `dopasuj` order. A zero-size result from
        // `dopasuj` returns null here.
        val (ox, oy, ow, oh) = obraz.toList()
        if (ow <= 0f || oh <= 0f) return null
        // Touches outside the image are clamped to its edge, so dragging past the border selects
        // up to the border.
        fun fx(x: Float) = ((x - ox) / ow).toDouble().coerceIn(0.0, 1.0)
        fun fy(y: Float) = ((y - oy) / oh).toDouble().coerceIn(0.0, 1.0)
        // The two points are sorted per axis, so either drag direction gives the same frame.
        val x0 = min(fx(ax), fx(bx)); val x1 = maxOf(fx(ax), fx(bx))
        val y0 = min(fy(ay), fy(by)); val y1 = maxOf(fy(ay), fy(by))
        val r = Ramka(x0, y0, x1 - x0, y1 - y0)
        return if (r.x < 1 && r.y < 1 && r.ok()) r else null
    }

    /** Odwrotnie: gdzie NA EKRANIE leży ramka z obrazu — (lewo, góra, prawo, dół). */
    fun rogi(r: Ramka, obraz: FloatArray): FloatArray {
        val (ox, oy, ow, oh) = obraz.toList()
        // The inverse of `ramkaZPalca`: fractions are scaled by the fitted size and shifted by the
        // offset.
        val lx = ow * r.x; val ly = oh * r.y
        return floatArrayOf(ox + lx.toFloat(), oy + ly.toFloat(),
                            ox + (ow * (r.x + r.w)).toFloat(), oy + (oh * (r.y + r.h)).toFloat())
    }

    // ---- uchwyty rogów (dotknij i ruszaj) -------------------------------------------------
    /** 0=lewy-góra, 1=prawy-góra, 2=lewy-dół, 3=prawy-dół; -1, gdy żaden róg nie jest w zasięgu. */
    fun uchwyt(px: Float, py: Float, rogi: FloatArray, zasieg: Float): Int {
        // Corners are built from the (left, top, right, bottom) array of `rogi`. The order sets
        // the returned index.
        val rogiNaEkranie = listOf(
            rogi[0] to rogi[1], rogi[2] to rogi[1], rogi[0] to rogi[3], rogi[2] to rogi[3])
        var naj = -1; var naj_d = zasieg
        for (i in rogiNaEkranie.indices) {
            val (rx, ry) = rogiNaEkranie[i]
            val d = hypot(px - rx, py - ry)
            // With `<=`, a point equally near two corners picks the later index, and a distance
            // exactly equal to `zasieg` still counts.
            if (d <= naj_d) { naj_d = d; naj = i }
        }
        return naj
    }

    /**
     * Przesuń róg `nr` pod palec; przeciwległy róg zostaje na miejscu.
     */
    fun przesunRog(
        nr: Int, px: Float, py: Float, rogi: FloatArray, obraz: FloatArray
    ): Ramka? {
        // Each case pairs the finger with the diagonally opposite corner. Dragging past that
        // corner simply flips the frame through the min/max in `ramkaZPalca`. A frame that becomes
        // too small returns null.
        val (ax1, ay1, ax2, ay2) = when (nr) {
            0 -> listOf(rogi[2], rogi[3], px, py)
            1 -> listOf(rogi[0], rogi[3], px, py)
            2 -> listOf(px, py, rogi[2], rogi[1])
            else -> listOf(px, py, rogi[0], rogi[1])
        }
        return ramkaZPalca(ax1, ay1, ax2, ay2, obraz)
    }

    // ---- kółka na łuku --------------------------------------------------------------------
    /**
     * `ile` miejsc rozstawionych na łuku o promieniu `promien`, od 160° do 20°,
     * przesuniętych o `odstep` w osi y.
     */
    fun miejscaLuku(ile: Int, promien: Float, odstep: Float): List<Pair<Float, Float>> {
        if (ile <= 0) return emptyList()
        val odKat = Math.toRadians(160.0); val doKat = Math.toRadians(20.0)
        return (0 until ile).map { i ->
            // ile==1: dzielenie przez (ile-1) dałoby NaN, więc jedyne miejsce siada w środku łuku (90°)
            val t = if (ile == 1) 0.5 else i.toDouble() / (ile - 1)
            // Example: ile=3 gives t = 0, 0.5, 1, so the angles are 160°, 90° and 20°.
            val kat = odKat + (doKat - odKat) * t
            (promien * cos(kat)).toFloat() to (odstep + promien * sin(kat)).toFloat()
        }
    }

    /**
     * Które miejsce stoi pod palcem? Zwraca INDEKS najbliższego w zasięgu albo -1.
     */
    fun kolkoPodPalcem(px: Float, py: Float, miejsca: List<Pair<Float, Float>>, zasieg: Float): Int {
        var naj = -1; var najD = zasieg
        for (i in miejsca.indices) {
            val d = hypot(px - miejsca[i].first, py - miejsca[i].second)
            // Ties go to the later index, the same as in `uchwyt`.
            if (d <= najD) { najD = d; naj = i }
        }
        return naj
    }

    /** Polska odmiana: 1 znak, 3 znaki, 5 znaków, 12 znaków. */
    fun znakow(n: Int): String {
        val jedn = n % 10; val dzies = n % 100
        return "$n " + when {
            n == 1 -> "znak"
            // Ones digits 2–4 take "znaki" except in the teens. So 22 gives "znaki", while 12 and
            // 25 give "znaków".
            jedn in 2..4 && !(dzies in 12..14) -> "znaki"
            else -> "znaków"
        }
    }

    /** Tekst w jednej linii, skrócony do `max` znaków z wielokropkiem na końcu. */
    fun poczatek(tekst: String, max: Int = 40): String {
        // All whitespace runs, including newlines, collapse to a single space.
        val jeden = tekst.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
        // The cut keeps max−1 characters plus "…", so the default gives at most 40 characters. The
        // result is shorter if the cut ends in spaces.
        return if (jeden.length <= max) jeden else jeden.take(max - 1).trimEnd() + "…"
    }
}
