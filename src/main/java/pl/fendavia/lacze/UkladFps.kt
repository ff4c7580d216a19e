/*
 * Builds pixel positions for round on-screen controls in one of four layouts, scaled to the
 * screen, and merges them with saved per-role changes. miejsca places the defaults. moje applies
 * each Zmiana and clamps it on screen with wEkranie. Unless the user moved mysz, moje then shifts
 * it to the nearest spot where wolne finds no overlap. zapis and odczyt turn the change map into a
 * string and back, clamping values on read.
 */
package pl.fendavia.lacze

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object UkladFps {
    val WERSJE = listOf(1, 2, 3, 4)
    const val PRZERWA = 10f
    const val ROZMIAR_MIN = 0.60f
    const val ROZMIAR_MAX = 2.00f
    const val KRYCIE_MIN = 0.20f

    /**
     * x and y are the centre in pixels, and sr is the diameter, since clamping and overlap use sr
     * / 2 as the radius.
     */
    data class Miejsce(
        val rola: String,
        val x: Float,
        val y: Float,
        val sr: Float,
        val krycie: Float = 1f,
        val ukryty: Boolean = false,
    )

    /**
     * x and y are fractions of screen width and height, and rozmiar multiplies the default
     * diameter.
     */
    data class Zmiana(
        val x: Float,
        val y: Float,
        val rozmiar: Float,
        val krycie: Float,
        val ukryty: Boolean,
    )

    /**
     * Scale is measured against 780 by 360 and capped at 1, so controls shrink but never grow; 390
     * by 360 gives min(1, 0.5, 1) = 0.5.
     */
    fun skala(w: Float, h: Float): Float = min(1f, min(w / 780f, h / 360f))

    fun miejsca(ver: Int, w: Float, h: Float): List<Miejsce> {
        val s = skala(w, h)
        val lista = mutableListOf<Miejsce>()

        // Negative offsets are measured from the right/bottom edge; doSrodka measures x from the horizontal centre.
        fun dodaj(
            rola: String,
            x: Float,
            y: Float,
            sr: Float,
            doSrodka: Boolean = false,
            ukryty: Boolean = false,
        ) {
            val rx = when {
                doSrodka -> w / 2f + x * s
                // With s = 0.5 and w = 390, x = -66 gives 390 - 33 = 357.
                x < 0 -> w + x * s
                else -> x * s
            }
            val ry = if (y < 0) h + y * s else y * s
            lista.add(Miejsce(rola, rx, ry, sr * s, ukryty = ukryty))
        }

        dodaj("ver", 178f, 32f, 50f)
        dodaj("esc", 240f, 32f, 50f)
        dodaj("mysz", 302f, 32f, 50f)
        /**
         * Any version other than 2, 3 or 4 takes the else branch.
         */
        when (ver) {
            2 -> {
                dodaj("cel", 66f, 62f, 108f)
                dodaj("strzal", -66f, 62f, 108f)
                dodaj("skok", -46f, -158f, 66f)
                dodaj("kuc", -46f, -74f, 60f)
                dodaj("przeladuj", -122f, -38f, 54f)
                repeat(3) { i -> dodaj("ekstra${i + 1}", -22f + i * 62f, 32f, 50f, doSrodka = true) }
                dodaj("ust", 164f, 32f, 50f, doSrodka = true)
            }
            3 -> {
                dodaj("strzal", -136f, -152f, 120f)
                dodaj("cel", -48f, -246f, 76f)
                dodaj("skok", -46f, -50f, 66f)
                dodaj("przeladuj", -138f, -38f, 54f)
                dodaj("kuc", -218f, -46f, 56f)
                repeat(3) { i -> dodaj("ekstra${i + 1}", -290f + i * 62f, 32f, 50f) }
                dodaj("ust", -104f, 32f, 50f)
            }
            4 -> {
                dodaj("strzal", -162f, -107f, 75f)
                dodaj("cel", -138f, -190f, 52f)
                dodaj("skok", -77f, -126f, 54f)
                dodaj("kuc", -164f, -30f, 46f)
                dodaj("przeladuj", -224f, -58f, 46f)
                dodaj("strzal2", 102f, -210f, 60f, ukryty = true)
                repeat(3) { i -> dodaj("ekstra${i + 1}", -290f + i * 62f, 32f, 50f) }
                dodaj("ust", -104f, 32f, 50f)
            }
            else -> {
                dodaj("strzal2", 62f, 96f, 66f)
                dodaj("strzal", -144f, -140f, 100f)
                dodaj("cel", -50f, -214f, 70f)
                dodaj("skok", -44f, -116f, 64f)
                dodaj("kuc", -92f, -42f, 58f)
                dodaj("przeladuj", -214f, -50f, 56f)
                repeat(3) { i -> dodaj("ekstra${i + 1}", -290f + i * 62f, 32f, 50f) }
                dodaj("ust", -104f, 32f, 50f)
            }
        }
        /**
         * Every layout ends with three weapon slots at -60, 0 and 60 from the horizontal centre.
         */
        repeat(3) { i -> dodaj("bron${i + 1}", -60f + i * 60f, -30f, 48f, doSrodka = true) }
        return lista
    }

    fun moje(ver: Int, w: Float, h: Float, zmiany: Map<String, Zmiana>): List<Miejsce> {
        // Roles without an entry keep their default; entries whose role no layout produces are
        // ignored.
        val lista = miejsca(ver, w, h).map { m ->
            val z = zmiany[m.rola] ?: return@map m
            // Stored positions are fractions, so multiplying by w and h keeps them valid after a
            // size change.
            wEkranie(m.copy(x = z.x * w, y = z.y * h, sr = m.sr * z.rozmiar, krycie = z.krycie, ukryty = z.ukryty), w, h)
        }
        val zajete = lista.first { it.rola == "mysz" }
        // An explicit mysz override is kept even if it overlaps another control.
        if (zmiany.containsKey("mysz") || wolne(zajete, lista)) return lista
        // If no free spot is found, mysz stays where it was.
        return lista.map { if (it.rola == "mysz") najblizejWolne(zajete, lista, w, h) ?: zajete else it }
    }

    /**
     * The max keeps the range valid on screens narrower than the diameter, so sr = 100 and w = 80
     * gives x = 50.
     */
    fun wEkranie(m: Miejsce, w: Float, h: Float) = m.copy(
        x = m.x.coerceIn(m.sr / 2f, max(m.sr / 2f, w - m.sr / 2f)),
        y = m.y.coerceIn(m.sr / 2f, max(m.sr / 2f, h - m.sr / 2f)),
    )

    // A visible control is free when it overlaps no other visible control.
    fun wolne(m: Miejsce, reszta: List<Miejsce>) = m.ukryty || reszta.all { n ->
        n.rola == m.rola || n.ukryty || !(hypot(n.x - m.x, n.y - m.y) < (n.sr + m.sr) / 2f - 0.5f)
    }

    /**
     * Tries rings 8 pixels apart with 24 directions on each ring, up to the longer screen side. It
     * returns the first clamped candidate that wolne accepts, or null.
     */
    fun najblizejWolne(m: Miejsce, reszta: List<Miejsce>, w: Float, h: Float): Miejsce? {
        for (d in 0..max(w, h).toInt() step 8) for (a in 0 until 360 step 15) {
            val rad = Math.toRadians(a.toDouble())
            val k = wEkranie(m.copy(x = m.x + cos(rad).toFloat() * d, y = m.y + sin(rad).toFloat() * d), w, h)
            if (wolne(k, reszta)) return k
        }
        return null
    }

    /**
     * One role:x:y:rozmiar:krycie:ukryty record per entry, joined by semicolons, with ukryty
     * written as 1 or 0.
     */
    fun zapis(zmiany: Map<String, Zmiana>) = zmiany.entries.joinToString(";") { (r, z) ->
        "$r:${z.x}:${z.y}:${z.rozmiar}:${z.krycie}:${if (z.ukryty) 1 else 0}"
    }

    fun odczyt(s: String) = s.split(";").mapNotNull { c ->
        val p = c.split(":")
        // Only records with six fields and four finite numbers survive, so an empty input gives an
        // empty map.
        val a = if (p.size == 6) p.drop(1).take(4).mapNotNull { it.toFloatOrNull()?.takeIf { x -> x.isFinite() } } else emptyList()
        // ust and mysz can never load as hidden, and a repeated role keeps its last record through
        // toMap.
        if (a.size != 4) null else p[0] to Zmiana(a[0].coerceIn(0f, 1f), a[1].coerceIn(0f, 1f), a[2].coerceIn(ROZMIAR_MIN, ROZMIAR_MAX), a[3].coerceIn(KRYCIE_MIN, 1f), p[5] == "1" && p[0] != "ust" && p[0] != "mysz")
    }.toMap()
}
