/*
 * Computes where game controls sit on screen, in two layers. The fixed layer comes only from
 * screen size. The movable layer comes from the pad layout or a UkladFps layout. miejsca places
 * fixed items first, then keeps each movable item, shifts it to the nearest free spot, or marks it
 * hidden. moje applies the user's stored shifts on top of miejsca and checks them again against
 * the fixed layer only. The object also picks the layout used at startup, gives the next layout in
 * the cycle, and filters events while control is active.
 */
package pl.fendavia.lacze

/**
 * Układ sterowania trybu gry — WARSTWA STAŁA (liczona wprost z rozmiaru
 * ekranu) i WARSTWA RUCHOMA (układ padu lub FPS z przesunięciami użytkownika).
 */
object UkladGry {
    /** Numer układu z wirtualnym padem. */
    const val PAD = 9

    /** Role warstwy stałej. */
    val STALE = listOf("mysz", "ust", "kur", "t1", "t2", "t3", "t4", "tP", "tX")

    /** Kolejność przełączania układów. */
    val WYBORY = listOf("1", "2", "3", "4", "P", "X")

    /** Krycie przycisków warstwy ruchomej. */
    const val KRYCIE = 0.6f

    const val OSTATNI = "ostatni"

    /**
     * Układ na start: [ustawienie], gdy jest wśród [WYBORY], inaczej [ostatni],
     * inaczej [uklad] obcięty do 1..4. P i X tylko wtedy, gdy jest pad.
     */
    fun naStart(ustawienie: String?, ostatni: String?, uklad: Int, padJest: Boolean): String {
        // Fallback is the layout number clamped to 1..4, so uklad 9 gives "4" and 0 gives "1".
        val plan = uklad.coerceIn(1, 4).toString()
        // Null values and values outside WYBORY are skipped, so ustawienie "7" with ostatni "2"
        // yields "2".
        val wybor = listOf(ustawienie, ostatni)
            .firstNotNullOfOrNull { it?.takeIf { w -> w in WYBORY } }
            ?: plan
        // Without a pad, P or X falls back to the clamped number, not to ostatni.
        return if (!padJest && (wybor == "P" || wybor == "X")) plan else wybor
    }

    /**
     * Następny wybór — 1→2→3→4→P→X→1.
     */
    fun nastepny(teraz: String): String {
        // An unknown value gives index -1, which becomes 0, so the result is "2".
        val i = WYBORY.indexOf(teraz).coerceAtLeast(0)
        // The modulo wraps X at index 5 back to "1".
        return WYBORY[(i + 1) % WYBORY.size]
    }

    /**
     * Warstwa STAŁA dla ekranu w+h, w skali trybu padu (UkladFps.skala):
     * mysz po lewej, ustawienia po prawej, pozostałe w rzędzie na środku.
     */
    private fun stale(w: Float, h: Float): List<UkladFps.Miejsce> {
        val s = UkladFps.skala(w, h)
        // r is both the side margin and the y of every fixed item, so the whole fixed layer is one
        // row near the top edge.
        val r = 32f * s
        return buildList {
            fun m(rola: String, x: Float, sr: Float) =
                UkladFps.Miejsce(rola, x, r, sr * s)
            add(m("mysz", r, 50f))
            add(m("ust", w - r, 50f))
            // The seven items are centred on "t3" at i=3, spaced 46*s apart; with s=1, "kur" lands
            // at w/2-138.
            listOf("kur", "t1", "t2", "t3", "t4", "tP", "tX").forEachIndexed { i, rola ->
                add(m(rola, w / 2f + (i - 3f) * 46f * s, 44f))
            }
        }
    }

    /** Rozłożenie przycisków gry: stałe + układ padu lub FPS z kryciem [KRYCIE];
     *  kolidujące przenoszone na najbliższe wolne miejsce albo ukrywane. */
    fun miejsca(uklad: Int, w: Float, h: Float): List<UkladFps.Miejsce> {
        val zajete = stale(w, h).toMutableList()
        // Non-pad layouts drop roles the fixed layer already has, and "ver", so no role appears
        // twice.
        val reszta = (if (uklad == PAD) pad(w, h)
        else UkladFps.miejsca(uklad, w, h).filterNot { it.rola in STALE || it.rola == "ver" })
            .map { it.copy(krycie = KRYCIE) }
        // Items are handled in list order. A moved item must avoid fixed items, items already
        // placed and items still to come. Earlier items keep their spot, and an item with no free
        // spot is still returned, but hidden.
        reszta.forEachIndexed { i, m ->
            zajete += if (UkladFps.wolne(m, zajete)) m
            else UkladFps.najblizejWolne(m, zajete + reszta.drop(i + 1), w, h)
                ?: m.copy(ukryty = true)
        }
        return zajete
    }

    /**
     * Układ PADA. Reguła: x<0 = od prawej krawędzi, y<0 = od dolnej,
     * wysrodkuj = względem środka ekranu.
     */
    private fun pad(w: Float, h: Float): List<UkladFps.Miejsce> {
        val s = UkladFps.skala(w, h)
        // With w=1000 and s=1, x=-104 gives 896. A centred item ignores the sign, so "back" sits
        // at w/2-38.
        fun m(rola: String, x: Float, y: Float, sr: Float, wysrodkuj: Boolean = false) = UkladFps.Miejsce(
            rola,
            if (wysrodkuj) w / 2f + x * s else if (x < 0f) w + x * s else x * s,
            if (y < 0f) h + y * s else y * s,
            sr * s
        )
        return listOf(
            m("lt", 104f, 34f, 62f), m("lb", 176f, 34f, 58f),
            m("rb", -176f, 34f, 58f), m("rt", -104f, 34f, 62f),
            m("lg", 104f, -186f, 106f),
            m("krzyz", 212f, -80f, 106f),
            m("pg", -212f, -78f, 100f),
            m("pa", -90f, -122f, 50f), m("pb", -44f, -168f, 50f),
            m("px", -136f, -168f, 50f), m("py", -90f, -214f, 50f),
            m("back", -38f, -28f, 46f, wysrodkuj = true),
            m("start", 38f, -28f, 46f, wysrodkuj = true),
            m("l3", 94f, -34f, 44f), m("r3", -94f, -34f, 44f),
        )
    }

    /**
     * Warstwa RUCHOMA = [miejsca] + przesunięcia użytkownika, każde z kontrolą
     * kolizji z warstwą stałą.
     */
    fun moje(
        uklad: Int, w: Float, h: Float, zmiany: Map<String, UkladFps.Zmiana>
    ): List<UkladFps.Miejsce> = miejsca(uklad, w, h).map { m ->
        val z = zmiany[m.rola]
        // Fixed roles and roles without a stored change keep their computed place.
        if (z == null || m.rola in STALE) m
        else {
            // Stored x and y are fractions of the screen. Size is a multiplier of the computed
            // size, and the result passes through UkladFps.wEkranie.
            val ruszone = UkladFps.wEkranie(
                m.copy(x = z.x * w, y = z.y * h, sr = m.sr * z.rozmiar, krycie = z.krycie, ukryty = z.ukryty),
                w, h
            )
            val stale = stale(w, h)
            // Only the fixed layer is checked. If no free spot exists, the item returns to its
            // unshifted place.
            if (UkladFps.wolne(ruszone, stale)) ruszone
            else UkladFps.najblizejWolne(ruszone, stale, w, h) ?: m
        }
    }

    /** Przy sterowaniu blokuje zdarzenia typu m, d, k i kd. */
    fun wolno(json: String, steruje: Boolean): Boolean =
        !steruje || listOf("m", "d", "k", "kd").none { json.contains("\"t\":\"$it\"") }
}
