/*
 * Pure edit operations on a POWER layout, laid out on a grid of 6 columns by 14 rows. Each
 * operation builds a modified copy of PowerUklad and passes it through gotowy, so any rule
 * Power.ok rejects for the given prosty flag turns into null. The caller can then keep the layout
 * it already has. Placement checks (wolne, nachodzi, wSiatce) feed przenies, rozmiar and dodaj,
 * while wolnyMidi supplies free numbers to nastepnyCel. The list-level helpers hold the number of
 * layouts to at most five.
 */
package pl.fendavia.lacze

import kotlin.math.abs

/**
 * Operacje edycji widoku POWER — czyste funkcje modelu, bez androida. Każda próbuje zmiany i zwraca
 * PowerUklad? — nowy układ, gdy Power.ok go przyjmuje, inaczej null (stan poprzedni bez zmian).
 */
object PowerEdycja {
    /** Zwraca układ, gdy Power.ok go przyjmuje, inaczej null. */
    private fun gotowy(u: PowerUklad, prosty: Boolean): PowerUklad? = u.takeIf {
        Power.ok(it, prosty)
    }

    /** Czy prostokąt (x,y,w,h) mieści się w siatce 6×14 i nie nachodzi na żaden element poza [bez]. */
    fun wolne(u: PowerUklad, x: Int, y: Int, w: Int, h: Int, bez: Int = -1): Boolean {
        // Right and bottom edges are exclusive limits. For example, x=4 with w=2 fits because
        // 4+2=6, but x=5 with w=2 is rejected.
        if (w < 1 || h < 1 || x < 0 || y < 0 || x + w > Power.KOLUMNY || y + h > Power.RZEDY_MAX) return false
        // A rectangle is clear of an element when it lies fully to one side of it. The default
        // bez=-1 matches no index, so every element is checked.
        return u.elementy.withIndex().all { (i, e) ->
            i == bez || x >= e.x + e.w || e.x >= x + w || y >= e.y + e.h || e.y >= y + h
        }
    }

    /** Indeks elementu, którego bbox obejmuje komórkę (x,y), albo -1. */
    fun naPolu(u: PowerUklad, x: Int, y: Int): Int =
        u.elementy.indexOfFirst { x >= it.x && x < it.x + it.w && y >= it.y && y < it.y + it.h }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not overlap. For
     * example, a at x=0 with w=2 and b at x=2 are clear of each other.
     */
    private fun nachodzi(a: PowerElem, b: PowerElem): Boolean =
        a.x < b.x + b.w && b.x < a.x + a.w && a.y < b.y + b.h && b.y < a.y + a.h

    /**
     * Uses the same bounds as wolne but does not check that the size is positive.
     */
    private fun wSiatce(e: PowerElem): Boolean =
        e.x >= 0 && e.y >= 0 && e.x + e.w <= Power.KOLUMNY && e.y + e.h <= Power.RZEDY_MAX

    /**
     * Przenosi [i] na (x,y). Elementy, na które trafia, przesuwa razem tak, by ich lewy-górny róg
     * znalazł się na starym miejscu ciągniętego; gdy tak się nie mieszczą, każdy z nich (od góry,
     * potem od lewej) idzie na najbliższe wolne pole. Brak miejsca → null.
     */
    fun przenies(u: PowerUklad, i: Int, x: Int, y: Int, prosty: Boolean = false): PowerUklad? {
        val e = u.elementy.getOrNull(i) ?: return null
        // A move to the same cell returns the layout as is, without calling Power.ok.
        if (e.x == x && e.y == y) return u
        val orig = e.copy(x = x, y = y)
        if (!wSiatce(orig)) return null
        val elem = u.elementy.toMutableList()
        elem[i] = orig
        // Other elements are tested at their old positions against the dragged element at its new
        // position.
        val push = u.elementy.indices.filter { j ->
            j != i && nachodzi(u.elementy[j], orig)
        }
        if (push.isEmpty()) return gotowy(u.copy(elementy = elem), prosty)
        // nietknięte elementy + ciągnięty na nowym miejscu
        val stoi = u.elementy.indices.filter { j -> j != i && j !in push }.map { u.elementy[it] } + orig
        // The group offset puts the smallest x and the smallest y of the hit elements onto the
        // dragged element's old corner. For example, dragging from (0,0) onto an element at (2,3)
        // gives dx=-2 and dy=-3, so the two elements swap places.
        val dx = e.x - push.minOf { u.elementy[it].x }
        val dy = e.y - push.minOf { u.elementy[it].y }
        val przesuniete = push.map { j -> u.elementy[j].let { it.copy(x = it.x + dx, y = it.y + dy) } }
        // The fallback runs if any shifted element leaves the grid or lands on an element that
        // stays where it is.
        if (przesuniete.any { p -> !wSiatce(p) || stoi.any { nachodzi(it, p) } }) {
            val zajete = stoi.toMutableList()
            // Elements are placed row first, then column. Each placed element joins zajete, so the
            // ones placed after it avoid it.
            for (j in push.sortedWith(compareBy<Int>({ u.elementy[it].y }, { u.elementy[it].x }))) {
                val p = u.elementy[j]
                var najblizszy: PowerElem? = null
                var dystans = Int.MAX_VALUE
                // Every position where p fits is scored by Manhattan distance from its old cell.
                // Because the test is a strict <, a tie keeps the earliest candidate, which is the
                // lowest row and then the lowest column.
                for (yy in 0..Power.RZEDY_MAX - p.h) {
                    for (xx in 0..Power.KOLUMNY - p.w) {
                        val d = abs(xx - p.x) + abs(yy - p.y)
                        if (d < dystans) {
                            val k = p.copy(x = xx, y = yy)
                            if (zajete.none { nachodzi(it, k) }) {
                                najblizszy = k
                                dystans = d
                            }
                        }
                    }
                }
                // If any displaced element has no free cell, the whole move fails.
                val cel = najblizszy ?: return null
                elem[j] = cel
                zajete.add(cel)
            }
            return gotowy(u.copy(elementy = elem), prosty)
        }
        // Fast path: the displaced group kept its shape and fits.
        push.forEachIndexed { k, j -> elem[j] = przesuniete[k] }
        return gotowy(u.copy(elementy = elem), prosty)
    }

    /** Zmienia bbox elementu przy tym samym (x,y); null gdy nie mieści/koliduje. */
    fun rozmiar(u: PowerUklad, i: Int, w: Int, h: Int, prosty: Boolean = false): PowerUklad? {
        val e = u.elementy.getOrNull(i) ?: return null
        // bez = i stops the element's current area from blocking its own resize.
        if (!wolne(u, e.x, e.y, w, h, bez = i)) return null
        val elem = u.elementy.toMutableList(); elem[i] = e.copy(w = w, h = h)
        return gotowy(u.copy(elementy = elem), prosty)
    }

    fun usun(u: PowerUklad, i: Int, prosty: Boolean = false): PowerUklad? {
        if (i !in u.elementy.indices) return null
        return gotowy(u.copy(elementy = u.elementy.filterIndexed { j, _ -> j != i }), prosty)
    }

    fun dodaj(u: PowerUklad, e: PowerElem, prosty: Boolean = false): PowerUklad? {
        // The new element must lie inside the grid and must not overlap any existing element.
        if (!wolne(u, e.x, e.y, e.w, e.h)) return null
        return gotowy(u.copy(elementy = u.elementy + e), prosty)
    }

    fun zmienSlot(u: PowerUklad, i: Int, s: Slot, prosty: Boolean = false): PowerUklad? {
        // Only "btn" elements carry a slot, so any other type yields null.
        val e = u.elementy.getOrNull(i)?.takeIf { it.typ == "btn" } ?: return null
        val elem = u.elementy.toMutableList(); elem[i] = e.copy(slot = s)
        return gotowy(u.copy(elementy = elem), prosty)
    }

    /** Pierwszy numer MIDI wolny we wszystkich układach dla formy 'n' albo dla pozostałych form. */
    fun wolnyMidi(l: List<PowerUklad>, forma: Char): Int? {
        val nrpn = forma == 'n'
        // Numbers are tracked separately for the 'n' form and for all other forms, so one number
        // can be used once in each group.
        val used = l.flatMap { it.elementy }.filter { it.typ == "midi" }
            .mapNotNull { Power.midi(it.cel) }.filter { (t, _) -> (t == 'n') == nrpn }
            .map { it.second }.toSet()
        // kolejność szukania: 'n' od 36, pozostałe od 20; potem reszta zakresu
        val pref = if (nrpn) (36..127) + (0..35) else (20..119) + (120..127) + (0..19)
        // Returns null only when all 128 numbers of the group are taken.
        return pref.firstOrNull { it !in used }
    }

    /** Cykl celu elementu: MIDI → kolejna forma z "gsptn", szeroki przycisk → kolejny widżet albo
     * suwak, gałka → kolejna gałka. Null, gdy nic z cyklu nie przechodzi Power.ok.
     */
    fun nastepnyCel(u: PowerUklad, i: Int, prosty: Boolean = false,
                    wszystkie: List<PowerUklad> = listOf(u)): PowerUklad? {
        val e = u.elementy.getOrNull(i) ?: return null
        if (e.typ == "midi") {
            val (forma, inst) = Power.midi(e.cel) ?: return null
            // kolejne formy po bieżącej; przy zmianie grupy ('n' / reszta) szukany wolny numer
            for (k in 1..4) {
                // k = 1..4 visits the other four forms in cyclic order. For example, 't' is
                // followed by 'n', 'g', 's', 'p'.
                val f = "gsptn"[("gsptn".indexOf(forma) + k) % 5]
                // Staying in the same group keeps the number. Switching groups needs a free
                // number, and the form is skipped when none is left.
                val inst2 = if (f == 'n' == (forma == 'n')) inst else wolnyMidi(wszystkie, f) ?: continue
                val nowy = e.copy(cel = "$f:$inst2")
                // The first form that Power.ok accepts wins.
                gotowy(u.copy(elementy = u.elementy.toMutableList().also { it[i] = nowy }), prosty)
                    ?.let { return it }
            }
            return null
        }
        val s = e.slot
        if (e.typ == "btn" && s != null && s.szeroki) {
            // szeroki przycisk → następny widżet; suwak → następny suwak
            val szer = if (!s.suwak) {
                // A key that is not found gives index -1, so the cycle wraps to the first widget
                // or slider.
                Power.WIDZETY[(Power.WIDZETY.indexOfFirst { it.k[0] == s.k[0] } + 1) % Power.WIDZETY.size]
            } else Slot(listOf("@suwak", Power.SUWAKI[(Power.SUWAKI.indexOf(s.k.getOrNull(1)) + 1) % Power.SUWAKI.size]))
            val elem = u.elementy.toMutableList(); elem[i] = e.copy(slot = szer)
            return gotowy(u.copy(elementy = elem), prosty)
        }
        if (e.typ != "galka") return null
        // cel cycles through the GALKI keys in the map's iteration order. An unknown cel also
        // wraps to the first key.
        val ids = Power.GALKI.keys.toList()
        val elem = u.elementy.toMutableList()
        elem[i] = e.copy(cel = ids[(ids.indexOf(e.cel) + 1) % ids.size]); return gotowy(u.copy(elementy = elem), prosty)
    }

    /**
     * The name is trimmed before Power.ok sees it.
     */
    fun nazwij(u: PowerUklad, nazwa: String, prosty: Boolean = false): PowerUklad? =
        gotowy(u.copy(nazwa = nazwa.trim()), prosty)

    fun nowy(l: List<PowerUklad>): List<PowerUklad>? {
        // A list can hold at most five layouts.
        if (l.size >= Power.MAX) return null
        val nazwy = l.map { it.nazwa }.toSet()
        // With at most four existing names, one of the six candidates is always free, so first
        // never throws.
        val n = (1..6).map { "Układ $it" }.first { it !in nazwy }
        return l + PowerUklad(n, emptyList())
    }

    /**
     * Null for a bad index, or when removal would leave no layout.
     */
    fun usunUklad(l: List<PowerUklad>, n: Int): List<PowerUklad>? =
        if (n !in l.indices || l.size < 2) null else l.filterIndexed { i, _ -> i != n }

    /** Liczba wierszy siatki w edycji: o jeden więcej niż zajęte, w granicach 8..14. */
    fun rzedyEdycji(u: PowerUklad): Int = (if (u.elementy.isEmpty()) 0 else u.rzedy + 1).coerceIn(Power.RZEDY_MIN, Power.RZEDY_MAX)

    /** Dokleja pusty układ ("Własny" albo pierwszy wolny "Układ n"), jeśli jest miejsce i żaden
     * układ nie jest jeszcze pusty; inaczej zwraca listę bez zmian. */
    fun zPustym(l: List<PowerUklad>): List<PowerUklad> {
        if (l.size >= Power.MAX) return l
        // At most one empty layout is kept at a time.
        if (l.any { it.elementy.isEmpty() }) return l
        val nazwy = l.map { it.nazwa }.toSet()
        // With at most four layouts, some "Układ n" name is always free.
        val nazwa = if ("Własny" !in nazwy) "Własny" else (1..6).map { "Układ $it" }.first { it !in nazwy }
        return l + PowerUklad(nazwa, emptyList())
    }
}
