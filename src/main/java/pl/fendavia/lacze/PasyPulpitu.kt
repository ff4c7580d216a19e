/*
 * Lays out a screen that shows one image scaled to fit. It places the fitted image, the bands left
 * between the image and the screen edges, a close button, a centred bottom bar and a top text
 * strip. It also builds lists of rectangles covered by a keyboard or left uncovered above it. licz
 * fits the image with dopasuj and may refit it into a smaller area for horizontal edges. It then
 * measures bands with pas and wolne, and places the close button before the text strip, because
 * the strip's ends depend on the button. All of it is pure Double arithmetic on Prost with y
 * growing downward, and nothing is kept between calls.
 */
package pl.fendavia.lacze

import pl.fendavia.lacze.KoloGeometria.Krawedz

/**
 * Geometria pulpitu: rozkład obrazu, pasów, przycisku zamknięcia, kreski i tekstu na ekranie.
 */
object PasyPulpitu {

    /**
     * Prostokąt: (x, y) to lewy górny róg, w i h to rozmiar.
     * Oś X rośnie w prawo, oś Y w dół.
     */
    data class Prost(val x: Double, val y: Double, val w: Double, val h: Double) {
        val prawo get() = x + w
        val dol get() = y + h

        /** Czy prostokąty mają wspólne wnętrze. */
        fun przecina(o: Prost): Boolean =
            x < o.prawo && o.x < prawo && y < o.dol && o.y < dol

        /** Czy `o` mieści się w całości w tym prostokącie (z małą tolerancją). */
        fun zawiera(o: Prost): Boolean =
            o.x >= x - 1e-6 && o.y >= y - 1e-6 && o.prawo <= prawo + 1e-6 && o.dol <= dol + 1e-6

        /**
         * Half-open test: the left and top edges count, the right and bottom do not, so a point on
         * a shared border belongs to only one of two touching rectangles.
         */
        fun ma(px: Double, py: Double): Boolean =
            px >= x && px < prawo && py >= y && py < dol
    }

    /** Wcięcia od krawędzi ekranu: lewa, góra, prawa, dół. */
    data class Wciecia(
        val l: Double = 0.0,
        val g: Double = 0.0,
        val p: Double = 0.0,
        val d: Double = 0.0,
    )

    /** Wynik [licz]. */
    data class Wynik(
        val obszar: Prost,
        val obraz: Prost,
        val pasPastylki: Prost?,
        val pastylkaNaPasie: Boolean,
        val pasPrzyciskow: Prost?,
        val naPasie: Boolean,
        val zamknij: Prost?,
        val lupa: Prost?,
        val kreska: Prost?,
        /** Pas tekstu u góry ekranu, gdy jest włączony. */
        val tekst: Prost? = null,
    )

    const val PASTYLKA = 64.0
    const val PRZYCISK = 44.0
    const val ODSTEP = 10.0
    const val LUPA = 2.0
    const val KRESKA_SZER = 120.0
    const val KRESKA_WYS = 30.0
    const val TEKST_WYS = 46.0

    /** Liczy wszystkie geometrie pulpitu. `krawedz` to bok z pasem pastylki. */
    fun licz(
        /** Rozmiar ekranu. */
        ekranW: Double,
        ekranH: Double,
        /** Rozmiar obrazu. */
        obrazW: Double,
        obrazH: Double,
        krawedz: Krawedz,
        /** Wysokość zajęta od dołu ekranu. */
        dolZajete: Double = 0.0,
        /** Tryb gestów: bez przycisku zamknięcia. */
        gesty: Boolean = false,
        /** Czy u dołu jest kreska (tylko przy wolnym dole). */
        kreska: Boolean = false,
        wc: Wciecia = Wciecia(),
        /** Czy u góry jest pas tekstu. */
        tekst: Boolean = false,
        /** Wycięcia ekranu, których przycisk zamknięcia ma unikać. */
        wyciecia: List<Prost> = emptyList(),
    ): Wynik {
        // A negative value becomes 0, and a value past the screen leaves one unit free. For
        // example, ekranH 800 with dolZajete 900 gives dol 799 and wolnyH 1.
        val dol = dolZajete.coerceIn(0.0, maxOf(0.0, ekranH - 1))
        val wolnyH = ekranH - dol
        var obszar = Prost(0.0, 0.0, ekranW, wolnyH)
        var obraz = dopasuj(obszar, obrazW, obrazH)

        val zajete = dol > 0.0
        // Okno bez wcięć; przy zajętym dole kończy się na jego krawędzi.
        val oknoL = wc.l
        val oknoP = ekranW - wc.p
        val oknoG = wc.g
        // When the bottom is occupied, wc.d is ignored and the window stops at the free height.
        val oknoD = if (zajete) wolnyH else ekranH - wc.d

        // Przy poziomej krawędzi obraz zostawia miejsce na pastylkę u góry (i u dołu przy DOL).
        if (!gesty && krawedz.pozioma) {
            val gornaMin = oknoG + PASTYLKA
            val dolnaMax = if (krawedz == Krawedz.DOL) oknoD - PASTYLKA else obszar.dol
            // Refits only when the bottom is occupied or the image reaches into the reserved rows.
            // For GORA, dolnaMax is the free area's bottom, so only the top rows are reserved.
            // Example with DOL, screen 400x800, square image and no insets: the image spans y
            // 200..600, which lies within 64..736, so nothing changes.
            if (zajete || obraz.y < gornaMin - 1e-6 || obraz.dol > dolnaMax + 1e-6) {
                // Height is clamped at 0, and dopasuj then returns a zero-height rectangle instead
                // of a negative one.
                obszar = Prost(obszar.x, gornaMin, obszar.w, maxOf(0.0, dolnaMax - gornaMin))
                obraz = dopasuj(obszar, obrazW, obrazH)
            }
        }

        // Bands are measured against the whole free area, not the shrunk obszar, so they run from
        // the image to the screen edge and include the reserved rows.
        val caly = Prost(0.0, 0.0, ekranW, wolnyH)
        val pas = pas(obraz, caly, ekranW, krawedz)
        // Czy pastylka mieści się w pasie przy swojej krawędzi.
        val naPasie = wolne(obraz, oknoL, oknoP, oknoG, oknoD, krawedz) >= PASTYLKA - 1e-6
        // Pas przycisków leży po przeciwnej stronie.
        val przeciwna = when (krawedz) {
            Krawedz.LEWA -> Krawedz.PRAWA
            Krawedz.PRAWA -> Krawedz.LEWA
            Krawedz.GORA -> Krawedz.DOL
            Krawedz.DOL -> Krawedz.GORA
        }
        val pasPrzyc = pas(obraz, caly, ekranW, przeciwna)

        val kreskaProst = if (kreska && !zajete) {
            Prost((ekranW - KRESKA_SZER) / 2, ekranH - KRESKA_WYS, KRESKA_SZER, KRESKA_WYS)
        } else null

        // Przycisk zamknięcia w górnym rogu, omija wycięcia i kreskę.
        var zamknij: Prost? = null
        if (!gesty) {
            // The button goes top-left unless the pill edge is LEWA, in which case it goes
            // top-right.
            val laduje = krawedz != Krawedz.LEWA
            val bazaXZ = if (laduje) ODSTEP else ekranW - ODSTEP - PRZYCISK
            var kandyd = Prost(bazaXZ, oknoG + ODSTEP, PRZYCISK, PRZYCISK)
            // The first x ignores side insets. Only on a cutout hit does it move inside wc.l or
            // wc.p, and the moved position is not checked against cutouts again.
            if (wyciecia.any { it.przecina(kandyd) }) {
                kandyd = kandyd.copy(x = if (laduje) oknoL + ODSTEP else oknoP - ODSTEP - PRZYCISK)
            }
            if (kreskaProst != null && kandyd.przecina(kreskaProst)) {
                // Lifts the button so it ends ODSTEP above the bar, at y = bar top - 54.
                kandyd = kandyd.copy(y = kreskaProst.y - ODSTEP - PRZYCISK)
            }
            zamknij = kandyd
        }
        // True only when a button exists and does not overlap the image; in gesture mode it is
        // false.
        val naPasieZam = zamknij?.let { !it.przecina(obraz) } ?: false
        
        val tekstProst = if (tekst) {
            // Example with the button on the left at x 10, width 44: the strip starts at 64 and
            // ends at oknoP - 64. With LEWA, the strip starts at oknoL + 64 and ends 10 left of
            // the button.
            val pocz = when {
                zamknij == null -> oknoL + ODSTEP
                krawedz == Krawedz.LEWA -> oknoL + PASTYLKA
                else -> zamknij.prawo + ODSTEP
            }
            val kon = when {
                zamknij == null -> oknoP - ODSTEP
                krawedz != Krawedz.LEWA -> oknoP - PASTYLKA
                else -> zamknij.x - ODSTEP
            }
            // Width is clamped at 0 when the ends cross on narrow screens.
            Prost(pocz, oknoG + ODSTEP, maxOf(0.0, kon - pocz), TEKST_WYS)
        } else null

        // lupa is always returned as null.
        return Wynik(obszar, obraz, pas, naPasie, pasPrzyc, naPasieZam, zamknij, null, kreskaProst, tekstProst)
    }

    /** Pas między obrazem a krawędzią ekranu po stronie `krawedz`; null, gdy węższy niż pół piksela. */
    private fun pas(obraz: Prost, obszar: Prost, ekranW: Double, krawedz: Krawedz): Prost? {
        val p = when (krawedz) {
            Krawedz.LEWA -> Prost(0.0, 0.0, obraz.x, obszar.h)
            Krawedz.PRAWA -> Prost(obraz.prawo, 0.0, ekranW - obraz.prawo, obszar.h)
            Krawedz.GORA -> Prost(0.0, 0.0, ekranW, obraz.y)
            Krawedz.DOL -> Prost(0.0, obraz.dol, ekranW, obszar.dol - obraz.dol)
        }
        // Thickness is measured across the edge: height for top or bottom bands, width for side
        // bands.
        val szer = if (krawedz.pozioma) p.h else p.w
        return if (szer > 0.5) p else null
    }

    /** Odległość obrazu od krawędzi okna po stronie `krawedz`. */
    private fun wolne(
        obraz: Prost, oknoL: Double, oknoP: Double, oknoG: Double, oknoD: Double,
        krawedz: Krawedz,
    ): Double = when (krawedz) {
        Krawedz.LEWA -> obraz.x - oknoL
        Krawedz.PRAWA -> oknoP - obraz.prawo
        Krawedz.GORA -> obraz.y - oknoG
        Krawedz.DOL -> oknoD - obraz.dol
    }

    /** Mieści obraz w `o` z zachowaniem proporcji i wyśrodkowuje go. */
    fun dopasuj(o: Prost, obrazW: Double, obrazH: Double): Prost {
        // For an empty area or image size, returns the area itself with its size clamped at 0,
        // without scaling.
        if (o.w <= 0 || o.h <= 0 || obrazW <= 0 || obrazH <= 0) {
            return Prost(o.x, o.y, maxOf(0.0, o.w), maxOf(0.0, o.h))
        }
        // The smaller ratio keeps both sides inside. Example: area 400x600 and image 800x600 give
        // s = 0.5, a 400x300 result and a vertical offset of 150.
        val s = minOf(o.w / obrazW, o.h / obrazH)
        val sW = obrazW * s
        val sH = obrazH * s
        return Prost(o.x + (o.w - sW) / 2, o.y + (o.h - sH) / 2, sW, sH)
    }

    /** Obszary zakryte przez klawiaturę (bez przerwy między połówkami) oraz przez kartkę. */
    fun zakryte(
        ekranW: Double, ekranH: Double, klawGora: Double?, srodekL: Double? = null,
        srodekP: Double? = null, kartka: Prost? = null,
    ): List<Prost> {
        // Without a keyboard top, the result is empty, and even kartka is not reported.
        if (klawGora == null) return emptyList()
        val gora = klawGora.coerceIn(0.0, ekranH)
        val wys = ekranH - gora
        val klaw: List<Prost> = if (wys <= 0.5) {
            emptyList()
        } else if (srodekL != null && srodekP != null && !(srodekP - srodekL < 1.0)) {
            val l = srodekL.coerceIn(0.0, ekranW)
            val p = srodekP.coerceIn(l, ekranW)
            listOfNotNull(
                Prost(0.0, gora, l, wys).takeIf { l > 0.5 },
                Prost(p, gora, ekranW - p, wys).takeIf { it.w > 0.5 },
            )
        } else {
            listOf(Prost(0.0, gora, ekranW, wys))
        }
        // kartka is added only when both its sides exceed 0.5.
        return klaw + listOfNotNull(kartka?.takeIf { it.w > 0.5 && it.h > 0.5 })
    }

    /** Pas wolny nad zajętym dołem ekranu oraz opcjonalna przerwa. */
    fun odsloniete(
        ekranW: Double, ekranH: Double, dolZajete: Double, gora: Double = 0.0,
        przerwa: Prost? = null,
    ): List<Prost> {
        // The free band runs from gora down to the occupied bottom and is dropped when shorter
        // than 40. przerwa is appended unchanged.
        if (dolZajete <= 0.5) return emptyList()
        val pas = Prost(0.0, gora, ekranW, ekranH - dolZajete - gora).takeIf { it.h >= 40.0 }
        return listOfNotNull(pas, przerwa)
    }

    /** Okno między połówkami; null, gdy węższe lub niższe niż 40. */
    fun oknoPolowek(srodekL: Double, srodekP: Double, gora: Double, dol: Double): Prost? {
        val p = Prost(srodekL, gora, srodekP - srodekL, dol - gora)
        // Keeps the gap only when it is at least 40 wide and 40 high.
        return p.takeIf { !(it.w < 40.0 || it.h < 40.0) }
    }
}
