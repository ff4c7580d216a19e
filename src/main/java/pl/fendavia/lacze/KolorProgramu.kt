/*
 * Parses JSON about the window on top into NaWierzchu, groups windows into stops by shared screen,
 * and does colour arithmetic on packed 0xRRGGBB ints. kontrast builds on jasnosc, which builds on
 * kanal, to give a WCAG-style contrast ratio. akcent converts a colour to HSL with naHsl and
 * rebuilds it with zHsl, moving only the lightness until the ratio reaches KONTRAST. naAkcencie
 * and mieszaj then give the text colour for that accent and linear blends.
 */
package pl.fendavia.lacze

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

public object KolorProgramu {
    /** Minimalny kontrast (WCAG) akcentu z tłem i napisu na akcencie. */
    public const val KONTRAST: Double = 3.0
    public const val CIEMNY: Int = 0x111114
    public const val BIALY: Int = 0xFFFFFF

    /**
     * Only lowercase hex after '#' passes, so "#FFAA00" is rejected and the colour becomes null.
     */
    private val KOLOR_OK = Regex("^#[0-9a-f]{6}\$")

    /** Czyta JSON o oknie na wierzchu; null gdy nie ma okna, nazwy albo treść jest błędna. */
    fun wierzch(tresc: String): NaWierzchu? = try {
        val j = JSONObject(tresc)
        val cyfra = j.opt("okno") as? Number
        // The handle must be in 1..0xFFFFFFFF. Zero, negative or larger values make uchwyt null,
        // and with it the whole result.
        val uchwyt = cyfra?.toLong()?.takeIf { it in 1L..0xFFFFFFFFL }
        val nazwa = Otworz.czystaNazwa(j.opt("nazwa") as? String ?: "")
        // "jest" must be the JSON boolean true; the string "true" does not count.
        if (j.opt("jest") != true || uchwyt == null || nazwa.isEmpty()) {
            null
        } else {
            // The razem list is kept only if it contains the top window itself; otherwise it
            // becomes empty.
            val razem = Otworz.ekran(j.optJSONArray("razem"))
                ?.takeIf { ekr -> ekr.any { it.okno == uchwyt } }
                ?: emptyList()
            NaWierzchu(
                uchwyt,
                nazwa,
                (j.opt("id") as? String)?.takeIf { Otworz.ID_OK.matches(it) },
                (j.opt("kolor") as? String)
                    ?.takeIf { KOLOR_OK.matches(it) }
                    ?.substring(1)?.toInt(16),
                j.opt("karty") == true,
                razem,
                if (razem.isEmpty()) 0 else
                    ((j.opt("ekran") as? Number)?.toInt() ?: 1).coerceIn(1, 99),
                j.opt("max") == true,
            )
        }
    } catch (e: Exception) {
        // Any JSON parse or type error gives null instead of propagating.
        null
    }

    /**
     * Okna z tego samego ekranu (co najmniej dwa okna) dają jeden przystanek z numerem ekranu,
     * każdy ekran najwyżej raz; pozostałe okna idą osobno. Brane jest najwyżej 30 okien.
     */
    fun przystanki(okna: List<OtwOkno>, ekrany: List<List<OtwOkno>>): List<Przystanek> {
        val przystanki = ArrayList<Przystanek>()
        // These are the indices of screens already emitted, so each group appears once, at the
        // position of its first window.
        val doneKiedys = HashSet<Int>()
        for (o in okna.take(30)) {
            // Example: okna [A,B,C] and ekrany [[A,C],[B]] give the stops ([A,C], 1) and ([B]).
            // B's screen has only one window, and C's group is already done.
            val dom = ekrany.indexOfFirst { ty -> ty.size >= 2 && ty.any { it.okno == o.okno } }
            if (dom < 0) { przystanki += Przystanek(listOf(o)); continue }
            if (doneKiedys.add(dom)) przystanki += Przystanek(ekrany[dom], dom + 1)
        }
        return przystanki
    }

    private fun kanal(c: Int): Double {
        val s = c / 255.0
        // This is the standard sRGB linearisation of one 0..255 channel, with threshold 0.03928.
        return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
    }

    /**
     * Only the low 24 bits are read, so alpha is ignored. The result is relative luminance in
     * 0..1.
     */
    fun jasnosc(rgb: Int): Double =
        0.2126 * kanal((rgb shr 16) and 255) +
            0.7152 * kanal((rgb shr 8) and 255) +
            0.0722 * kanal(rgb and 255)

    fun kontrast(a: Int, b: Int): Double {
        val ja = jasnosc(a)
        val jb = jasnosc(b)
        // The ratio runs from 1 for equal luminance to 21 for black against white.
        return (max(ja, jb) + 0.05) / (min(ja, jb) + 0.05)
    }

    // Odcień, nasycenie i jasność, każde w zakresie 0..1.
    private fun naHsl(rgb: Int): DoubleArray {
        val r = ((rgb shr 16) and 255) / 255.0
        val g = ((rgb shr 8) and 255) / 255.0
        val b = (rgb and 255) / 255.0
        val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
        val l = (mx + mn) / 2.0; val d = mx - mn
        // Grey input, where all channels are equal, has hue and saturation of zero.
        if (d < 1e-9) return doubleArrayOf(0.0, 0.0, l)
        val s = d / (1.0 - kotlin.math.abs(2.0 * l - 1.0))
        val h = when (mx) {
            // mod(6.0) keeps the hue in the red sector non-negative when b > g.
            r -> ((g - b) / d).mod(6.0); g -> (b - r) / d + 2.0; else -> (r - g) / d + 4.0
        } / 6.0
        return doubleArrayOf(h, s.coerceIn(0.0, 1.0), l)
    }

    private fun zHsl(h: Double, s: Double, l: Double): Int {
        val c = (1.0 - kotlin.math.abs(2 * l - 1.0)) * s
        val x = c * (1.0 - kotlin.math.abs((h * 6.0).mod(2.0) - 1.0))
        val m = l - c / 2.0
        // The sector is 0..5. A hue of exactly 1.0 gives 6, which wraps to 0 (red).
        val (r, g, b) = when ((h * 6.0).toInt().mod(6)) {
            0 -> Triple(c, x, 0.0); 1 -> Triple(x, c, 0.0); 2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c); 4 -> Triple(x, 0.0, c); else -> Triple(c, 0.0, x)
        }
        fun kanal(v: Double) = ((v + m) * 255).roundToInt().coerceIn(0, 255)
        return (kanal(r) shl 16) or (kanal(g) shl 8) or kanal(b)
    }

    /**
     * Akcent = twój kolor; gdy ma za mały kontrast z tłem, jego jasność (HSL) przesuwa się
     * krokami 0,02 od jasności tła, najwyżej 50 razy, aż przejdzie próg [KONTRAST].
     */
    fun akcent(kolor: Int, tlo: Int): Int {
        val rgb = kolor and 0xFFFFFF
        if (kontrast(rgb, tlo) >= KONTRAST) return rgb
        val (h, s, l0) = naHsl(rgb)
        var l = l0
        // A background that contrasts more with black than with white counts as light, so the
        // accent is darkened; otherwise it is lightened.
        val kierunek = if (kontrast(0x000000, tlo) > kontrast(BIALY, tlo)) -0.02 else +0.02
        repeat(50) {
            // Lightness is clamped, so once it reaches 0 or 1, later steps repeat the same colour.
            l = (l + kierunek).coerceIn(0.0, 1.0)
            val wynik = zHsl(h, s, l)
            if (kontrast(wynik, tlo) >= KONTRAST) return wynik
        }
        // If no step reached the threshold, the last try is returned. After 50 steps of 0.02 this
        // is at or near the black or white end of the hue.
        return zHsl(h, s, l)
    }

    /**
     * White is used if it reaches the 3:1 ratio on the accent; otherwise CIEMNY is used.
     */
    public fun naAkcencie(akcent: Int): Int = if (kontrast(BIALY, akcent) >= KONTRAST) BIALY else CIEMNY

    /** Liniowe mieszanie RGB; udział ile przycięty do 0..1. */
    public fun mieszaj(baza: Int, kolor: Int, ile: Double): Int {
        // Example: blending 0x000000 with 0xFFFFFF at 0.5 gives 127.5 per channel, which rounds to
        // 128, so the result is 0x808080.
        val u = ile.coerceIn(0.0, 1.0)
        fun z(przes: Int): Int {
            val x = (baza shr przes) and 0xFF; val y = (kolor shr przes) and 0xFF
            return (x + (y - x) * u).roundToInt().coerceIn(0, 255)
        }
        return (z(16) shl 16) or (z(8) shl 8) or z(0)
    }
}
