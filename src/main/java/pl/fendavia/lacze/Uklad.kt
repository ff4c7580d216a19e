/*
 * Lays out two lists of key slots, a mouse panel and a typing panel, on a grid. Each slot is
 * packed row by row into the first free rectangle, with an optional reserved cell at the end of
 * row 0 and a row ceiling per panel. kolumny picks the column count and uloz does the packing,
 * using wolne and a set of occupied cells keyed by klucz; miejsca, miesci, jestPlus, ileRzedow and
 * podglad all build on that pair. Every edit goes through zmien, which tries the change on a copy
 * and writes it back only if it fits, or if it does not make an already overfull list bigger.
 * doJson and zJson save and restore the lists and column settings, and zJson drops slots until
 * each list fits.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/**
 * Układ klawiszy dla panelu myszy i panelu pisania.
 *
 * Każdy klawisz zajmuje [Slot.szerokosc] kolumn i [Slot.wysokosc] wierszy. Klawisze są
 * upychane wierszami w siatce o zadanej liczbie kolumn i nie mogą na siebie nachodzić.
 *
 * Zapis jako JSON:
 * {"mysz":[slot…],"pisz":[slot…],"wRzedzie":5,"wRzedziePisz":…}
 * gdzie slot to goła tablica klawiszy albo obiekt {"l":etykieta,"k":[klawisze]}.
 */
class Uklad(
    /** Klawisze panelu myszy. */
    val mysz: MutableList<Slot> = DOMYSLNE_MYSZ.toMutableList(),
    /** Klawisze panelu pisania. */
    val pisz: MutableList<Slot> = DOMYSLNE_PISZ.toMutableList(),
    /** Zapamiętana liczba kolumn: 3..6, inna wartość = sam dopasuj. */
    var wRzedzie: Int = 5,
    /** Czy zarezerwować ostatnią komórkę pierwszego wiersza. */
    val zUstawieniami: Boolean = true,
    /** Najwyższa liczba wierszy panelu pisania. */
    val rzedyPisz: Int = 1
) {
    /** Zapamiętana liczba kolumn tylko dla panelu pisania; 0 = dziedziczy [wRzedzie]. */
    var wRzedziePisz: Int = 0
    /** Wymuszona liczba kolumn dla obu paneli naraz — ignoruje zapamiętane
     *  [wRzedzie]/[wRzedziePisz]. 0 = brak wymuszenia; nie trafia do JSON. */
    var wymus: Int = 0

    /** Najwyższa liczba wierszy panelu myszy. */
    var rzedyMysz: Int = RZEDY_MAX

    /**
     * Returns the live model list, not a copy, so a caller that mutates it changes the layout
     * directly without the check in zmien.
     */
    fun lista(pisanie: Boolean): MutableList<Slot> = if (pisanie) pisz else mysz

    /** Ile wierszy najwyżej ma dany panel. Przy [wymus] sufit jest praktycznie zdjęty. */
    fun rzedyMax(pisanie: Boolean): Int = when {
        // A forced column count lifts the ceiling to RZEDY_BEZ_LIMITU for both panels, so a forced
        // narrow grid grows downward instead of running out of rows.
        wymus > 0 -> RZEDY_BEZ_LIMITU
        // rzedyPisz is fixed at construction, while rzedyMysz is a var that zJson sets after
        // building the object.
        pisanie -> rzedyPisz
        else -> rzedyMysz
    }

    /** Miejsca klawiszy listy (i ewentualnie "+") przy liczbie kolumn z [kolumny];
     *  null, gdy się nie mieszczą. */
    fun miejsca(lista: List<Slot>, pisanie: Boolean, plus: Boolean): List<Miejsce>? =
        uloz(lista, pisanie, plus, kolumny(lista, pisanie, plus))

    /**
     * Liczba kolumn dla tej listy.
     *
     * [wymus] > 0 nadpisuje wszystko; potem zapamiętane [wRzedziePisz] (tylko pisanie)
     * i [wRzedzie], jeśli leżą w 3..6. W przeciwnym razie wybiera z 3..6 tę liczbę, przy
     * której zostaje najmniej wolnych komórek (z zarezerwowaną komórką), a na remis —
     * przy mniejszej wysokości.
     */
    fun kolumny(lista: List<Slot>, pisanie: Boolean, plus: Boolean): Int {
        // Order matters: a forced value beats the typing panel's own stored count, which beats the
        // shared one. The search below runs only when neither stored value lies in 3..6.
        if (wymus > 0) return wymus   // równa liczba kolumn w obu panelach
        if (pisanie && wRzedziePisz in 3..6) return wRzedziePisz   // pisanie ma swoją zapamiętaną
        if (wRzedzie in 3..6) return wRzedzie
        var najlepKolumny = 6
        var najlepWynik = Int.MAX_VALUE
        // Example: three 1×1 slots, reserved cell, one-row ceiling. At 3 columns the third slot
        // has no room, so uloz gives null and 3 is skipped. At 4 the slots fill columns 0..2: free
        // = 4·1 − (3+1) = 0, score 1. At 5 the score is 11 and at 6 it is 21, so 4 wins.
        for (kRz in 3..6) {
            val m = uloz(lista, pisanie, plus, kRz) ?: continue
            val wysokosc = m.maxOfOrNull { it.rzad + it.wysokosc } ?: 1
            val zajete = m.sumOf { it.szerokosc * it.wysokosc }
            val pola = kRz * wysokosc - (zajete + if (zUstawieniami) 1 else 0)   // wolne komórki siatki
            // Multiplying free cells by 10 makes them dominate, so height decides only while
            // heights differ by less than 10.
            val wynik = pola * 10 + wysokosc   // najmniej wolnych; remis → płycej
            if (wynik < najlepWynik) { najlepWynik = wynik; najlepKolumny = kRz }
        }
        // If no count in 3..6 fits, 6 is returned, and uloz then gives null for it in miejsca.
        return najlepKolumny
    }

    /**
     * Upycha klawisze wierszami w [kolumnyLiczba] kolumn. Klawisz zajmuje [Slot.szerokosc]
     * kolumn i [Slot.wysokosc] wierszy; komórka to (rząd, kolumna). Przy [zUstawieniami]
     * ostatnia komórka wiersza 0 jest zarezerwowana.
     * null, gdy się nie mieści (klawisz szerszy niż panel albo brak miejsca pod sufitem wierszy).
     */
    private fun uloz(
        lista: List<Slot>, pisanie: Boolean, plus: Boolean, kolumnyLiczba: Int
    ): List<Miejsce>? {
        val wynik = ArrayList<Miejsce>()
        val zajete = HashSet<Long>()
        // The reserved cell is marked occupied before any slot is placed, so packing simply flows
        // around it.
        if (zUstawieniami) zajete.add(klucz(0, kolumnyLiczba - 1))
        val maxWierszy = rzedyMax(pisanie)
        // [plus] dokleja na koniec klawisz "+" (dodaj) jako 1×1 — tak dostaje własne miejsce.
        val pozycje = lista.map { it.szerokosc to it.wysokosc } +
            if (plus) listOf(1 to 1) else emptyList()
        var wiersz = 0
        var kolumna = 0
        // Packing is greedy: the cursor (wiersz, kolumna) only moves forward, so a gap behind it
        // is never filled by a later slot. Example with 5 columns and (0,4) reserved: widths 2, 2,
        // 1 land at (0,0) and (0,2). The 1-wide slot then finds (0,4) taken, wraps to row 1 and
        // lands at (1,0).
        for ((szerByc0, wysByc0) in pozycje) {
            // Przy [wymus] klawisz szerszy niż panel przycinamy do pełnej szerokości.
            val szerByc = if (wymus > 0) minOf(szerByc0, kolumnyLiczba) else szerByc0
            val wysByc = wysByc0
            // Klawisz szerszy niż panel się nie upchnie.
            if (szerByc > kolumnyLiczba) return null
            // Pierwsza wolna pozycja od bieżącej, z przeskokiem do następnego wiersza.
            while (!wolne(szerByc, kolumnyLiczba, wysByc, maxWierszy, zajete, wiersz, kolumna)) {
                kolumna++
                if (kolumna + szerByc > kolumnyLiczba) { wiersz++; kolumna = 0 }
                // Checked after each step so the loop ends: once the cursor's row plus the slot's
                // height passes the ceiling, no lower position can fit.
                if (wiersz + wysByc > maxWierszy) return null
            }
            // Marks every covered cell, including rows below the current one for taller slots;
            // later slots reaching those rows skip them through wolne.
            for (w in wiersz until wiersz + wysByc)
                for (k in kolumna until kolumna + szerByc) zajete.add(klucz(w, k))
            wynik.add(Miejsce(wiersz, kolumna, szerByc, wysByc))
            // The cursor stays on the same row, just after the placed slot, where the next search
            // starts.
            kolumna += szerByc
        }
        return wynik
    }

    /** Czy prostokąt [szerByc] × [wysByc] od ([wiersz], [kolumna]) mieści się w siatce i jest wolny. */
    private fun wolne(
        szerByc: Int, kolumnyLiczba: Int, wysByc: Int, maxWierszy: Int,
        zajete: Set<Long>, wiersz: Int, kolumna: Int
    ): Boolean {
        // Bounds are checked before the set lookup: a rectangle counts as free only when it lies
        // inside the columns and under the ceiling and none of its cells is taken.
        if (kolumna + szerByc > kolumnyLiczba) return false
        if (wiersz + wysByc > maxWierszy) return false
        for (w in wiersz until wiersz + wysByc)
            for (k in kolumna until kolumna + szerByc)
                if (klucz(w, k) in zajete) return false
        return true
    }

    /** Czy dana lista da się upchnąć w panelu (bez żadnego usuwania). */
    fun miesci(lista: List<Slot>, pisanie: Boolean): Boolean =
        miejsca(lista, pisanie, false) != null

    /** Czy w panelu zostaje miejsce na klawisz "+". */
    fun jestPlus(pisanie: Boolean): Boolean =
        miejsca(lista(pisanie), pisanie, true) != null

    /** Ile wierszy zajmuje panel — dolna krawędź najniżej leżącego klawisza. [plus] = klawisz
     *  "+" policzony w wysokość; gdy się z nim nie mieści — bez niego, a gdy i tak nie —
     *  [rzedyMax]. */
    fun ileRzedow(pisanie: Boolean, plus: Boolean): Int {
        val lista = lista(pisanie)
        // Falls back to the layout without "+", and to the full ceiling from rzedyMax when even
        // the list alone does not fit.
        val m = miejsca(lista, pisanie, plus)
            ?: miejsca(lista, pisanie, false) ?: return rzedyMax(pisanie)
        // maxOf keeps an empty panel at one row instead of zero.
        return maxOf(1, m.maxOfOrNull { it.rzad + it.wysokosc } ?: 1)
    }

    /** Dopina slot, jeśli zmiana przejdzie przez [zmien]. Zwraca, czy zmiana przeszła. */
    fun dodaj(s: Slot, pisanie: Boolean): Boolean = zmien(pisanie) { it.add(s) }

    /**
     * Replaces the slot at indeks through zmien; an index outside the list leaves the copy
     * unchanged.
     */
    fun zastap(indeks: Int, s: Slot, pisanie: Boolean): Boolean =
        zmien(pisanie) { if (indeks in it.indices) it[indeks] = s }

    /**
     * Removes through zmien; on a list that already does not fit, removal uses fewer cells, so it
     * is accepted.
     */
    fun usun(indeks: Int, pisanie: Boolean): Boolean =
        zmien(pisanie) { if (indeks in it.indices) it.removeAt(indeks) }

    /**
     * Removing and reinserting shifts the slots in between by one. The result still has to pass
     * zmien, because reordering changes the greedy packing.
     */
    fun przenies(z: Int, na: Int, pisanie: Boolean): Boolean =
        zmien(pisanie) { if (z in it.indices && na in it.indices && z != na) it.add(na, it.removeAt(z)) }

    /**
     * Podgląd przeciągnięcia z→na, nietrwały — liczy nowe miejsca, model zostaje
     * nietknięty. null, gdy [z] lub [na] poza listą albo lista się nie mieści.
     */
    fun podglad(z: Int, na: Int, pisanie: Boolean): Podglad? {
        val lista = lista(pisanie)
        if (z !in lista.indices || na !in lista.indices) return null
        // Lista po przesunięciu; miejsca wracają potem do indeksów pierwotnej listy.
        val perm = lista.indices.toMutableList()
        perm.add(na, perm.removeAt(z))
        val permSlot = perm.map { lista[it] }
        // Gdy "+" się mieści, liczone z nim; gdy nie — bez niego.
        val plus = miejsca(permSlot, pisanie, true)   // komórki na [perm]
        // Holds the layout with "+" whenever it fits, otherwise the plain one; null when neither
        // fits.
        val bezPlusa = plus ?: miejsca(permSlot, pisanie, false) ?: return null
        val permM = arrayOfNulls<Miejsce>(lista.size)
        // Writes each cell back under the slot's original index, so with perm [1, 2, 0, 3] the
        // third cell goes to permM[0]. perm has only lista.size entries, so the trailing "+" cell
        // is not copied.
        perm.forEachIndexed { i, idx -> permM[idx] = bezPlusa[i] }   // z powrotem na indeksy modelu
        // When "+" fit, its cell is the last entry of that layout.
        return Podglad(permM.map { it!! }, if (plus != null) bezPlusa.last() else null)
    }

    /**
     * Zmienia listę i przyjmuje zmianę, gdy (a) nowa się mieści, albo (b) obecna też się
     * nie mieści, a nowa nie zajmuje więcej komórek (pola). Zwraca, czy zmiana przeszła.
     */
    private fun zmien(pisanie: Boolean, co: (MutableList<Slot>) -> Unit): Boolean {
        val lista = lista(pisanie)
        // The change is applied to a copy first, so a rejected change leaves the model untouched.
        val kandydat = lista.toMutableList()
        co(kandydat)
        val mieszczaSie = miesci(kandydat, pisanie)
        // Gdy obecne się mieszczą, a po zmianie już nie — odmowa.
        val zwartsza = !miesci(lista, pisanie) && pola(kandydat) <= pola(lista)
        if (!mieszczaSie && !zwartsza) return false
        // Writes back in place, so mysz and pisz keep their identity and anyone holding them sees
        // the change.
        lista.clear(); lista.addAll(kandydat)
        return true
    }

    /** Łączna liczba zajmowanych komórek. */
    private fun pola(lista: List<Slot>) = lista.sumOf { it.szerokosc * it.wysokosc }

    /** Serializacja do JSON. */
    fun doJson(): String {
        // Only the lists, wRzedzie and a nonzero wRzedziePisz are written. wymus, rzedyMysz,
        // rzedyPisz and zUstawieniami are left out, so zJson takes them from its arguments.
        val o = JSONObject()
            .put("mysz", JSONArray(mysz.map { slotJson(it) }))
            .put("pisz", JSONArray(pisz.map { slotJson(it) }))
            .put("wRzedzie", wRzedzie)
        if (wRzedziePisz != 0) o.put("wRzedziePisz", wRzedziePisz)
        return o.toString()
    }

    // ---- typy ----

    /** Miejsce klawisza w siatce: rząd/kolumna lewego górnego rogu i wymiary. */
    data class Miejsce(val rzad: Int, val kolumna: Int, val szerokosc: Int, val wysokosc: Int = 1)

    /** Podgląd przeciągnięcia: komórki listy po przesunięciu + komórka klawisza "+". */
    data class Podglad(val miejsca: List<Miejsce>, val plus: Miejsce?)

    companion object {
        /** Domyślna najwyższa liczba wierszy panelu myszy. */
        const val RZEDY_MAX = 5

        /** Sufit wierszy przy wymuszonej liczbie kolumn ([wymus]). */
        const val RZEDY_BEZ_LIMITU = 40

        /**
         * Default mouse-panel slots, each built from a key list alone; the constructor defaults,
         * czytaj and zJsonPusty copy them, so edits to a layout never change these lists.
         */
        val DOMYSLNE_MYSZ = listOf(
            listOf("@bober"),
            listOf("@pusc"), listOf("@power"),
            listOf("@prezentacja"), listOf("@pulpit"),
            listOf("@suwak", "vol"), listOf("@gry"),
            listOf("@taskmgr"), listOf("@zasoby"),
            listOf("@ekran", "media"), listOf("@lupa"),
            listOf("alt", "tab"), listOf("@odtwarzacz"),
            listOf("ctrl", "x"), listOf("@wyczyscPole"),
            listOf("ctrl", "c"), listOf("ctrl", "v"),
            listOf("@zrzut"), listOf("ctrl", "a"),
        ).map { Slot(it) }

        /** Domyślne klawisze panelu pisania. */
        val DOMYSLNE_PISZ = listOf(
            listOf("enter"),
            listOf("ctrl", "c"), listOf("ctrl", "v")
        ).map { Slot(it) }

        /** JSON jednego slotu — goła tablica klawiszy, gdy brak etykiety [Slot.l],
         *  obiekt {"l", "k"} gdy jest. */
        private fun slotJson(s: Slot): Any {
            // A slot without label is written as a bare key array and a labeled one as an object,
            // matching the two shapes slotZJson reads.
            val l = s.l ?: return JSONArray(s.k)
            return JSONObject().put("l", l).put("k", JSONArray(s.k))
        }

        /**
         * Slot z JSON. Rozumie dwa kształty: gołą tablicę ["ctrl","c"] i obiekt
         * {"k":["ctrl","c"],"l":"etykieta"}. Stara komenda ["@odpal"] zamienia się na
         * ["@otworz"]; etykieta przycinana do 20 znaków. null przy nieznanym kształcie lub błędzie.
         */
        private fun slotZJson(o: Any?): Slot? = try {
            // Any exception, such as a non-string element or a missing "l", is caught below and
            // yields null, so czytaj skips that slot.
            when (o) {
                is org.json.JSONArray -> {
                    val k = (0 until o.length()).map { o.getString(it) }
                    // The rename applies only to the bare-array shape and only when the array is
                    // exactly that one key.
                    Slot(if (k == listOf("@odpal")) listOf("@otworz") else k)
                }
                is org.json.JSONObject -> {
                    val a = o.getJSONArray("k")
                    // "l" is required in the object shape; the label is cut to 20 characters on
                    // read, not on write.
                    Slot((0 until a.length()).map { a.getString(it) }, o.getString("l").take(20))
                }
                else -> null
            }
        } catch (e: Exception) { null }

        /**
         * Układ z JSON. Braki / błędny JSON → domyślny (z zadanymi listami).
         * Sloty odrzucone przez [ok] wylatują.
         */
        fun zJson(
            tekst: String?,
            prosty: Boolean = false,
            ok: (Slot) -> Boolean = { Klawisze.ok(it, prosty) },
            domMysz: List<Slot> = DOMYSLNE_MYSZ,
            domPisz: List<Slot> = DOMYSLNE_PISZ,
            zUstawieniami: Boolean = true,
            rzedyPisz: Int = 1,
            rzedyMysz: Int = RZEDY_MAX
        ): Uklad {
            fun czytaj(o: JSONObject, klucz: String, domyslne: List<Slot>): MutableList<Slot> {
                // A missing key gives the defaults, which are not passed through ok. A present
                // array is parsed, unreadable entries are dropped and the rest are filtered by ok.
                val a = o.optJSONArray(klucz) ?: return domyslne.toMutableList()
                return (0 until a.length()).mapNotNull { slotZJson(a.opt(it)) }
                    .filter(ok).toMutableList()
            }
            // Null or empty text gives the default layout, where, as on the error path, rzedyMysz
            // is the value passed in.
            if (tekst.isNullOrEmpty())
                return zJsonPusty(domMysz, domPisz, zUstawieniami, rzedyPisz).also { it.rzedyMysz = rzedyMysz }
            return try {
                val o = JSONObject(tekst)
                // 0 is kept as automatic choice and other values are clamped, so 9 becomes 6 and 1
                // becomes 3; a missing key means 5.
                val wR = o.optInt("wRzedzie", 5).let { if (it == 0) 0 else it.coerceIn(3, 6) }
                Uklad(czytaj(o, "mysz", domMysz), czytaj(o, "pisz", domPisz),
                    wR, zUstawieniami, rzedyPisz).also {
                    // Set before the trimming below, because the fit checks read it through
                    // rzedyMax.
                    it.rzedyMysz = rzedyMysz
                    // Same rule as wRzedzie, but a missing key means 0, which inherits wRzedzie.
                    it.wRzedziePisz = o.optInt("wRzedziePisz", 0).let { n -> if (n == 0) 0 else n.coerceIn(3, 6) }
                    // Nie zostawiaj listy, która się nie mieści — usuwaj od końca, aż się zmieści.
                    while (!it.miesci(it.mysz, false)) it.mysz.removeAt(it.mysz.lastIndex)
                    while (!it.miesci(it.pisz, true)) it.pisz.removeAt(it.pisz.lastIndex)
                }
            } catch (e: Exception) {
                zJsonPusty(domMysz, domPisz, zUstawieniami, rzedyPisz).also { it.rzedyMysz = rzedyMysz }
            }
        }

        /** Domyślny układ z podanymi listami i ustawieniami. */
        private fun zJsonPusty(
            domMysz: List<Slot>, domPisz: List<Slot>, zUstawieniami: Boolean, rzedyPisz: Int
        ) = Uklad(domMysz.toMutableList(), domPisz.toMutableList(),
            zUstawieniami = zUstawieniami, rzedyPisz = rzedyPisz)

        /**
         * Packs (row, column) into one Long; keys stay distinct while the column is below 64.
         */
        private fun klucz(wiersz: Int, kolumna: Int) = wiersz.toLong() * 64 + kolumna
    }
}
