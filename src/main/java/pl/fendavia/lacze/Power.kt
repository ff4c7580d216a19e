/*
 * Describes the screens of the Power page as elements placed on a grid KOLUMNY wide and at most
 * RZEDY_MAX tall. It checks each screen with `ok`, supplies the built-in default screens and
 * converts screens to and from JSON. zJson reads the keys that doJson writes, runs every decoded
 * screen through `ok` and keeps only valid ones. It returns at most MAX screens and falls back to
 * domyslne when nothing usable remains, so callers always get a non-empty list.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

// Układy strony Power: elementy rozmieszczone w siatce, ich walidacja,
// domyślne ekrany oraz zapis i odczyt w JSON.
object Power {
    const val MAX = 5                                 // maks. liczba ekranów
    // Siatka strony: KOLUMNY kolumn i co najwyżej RZEDY_MAX rzędów.
    const val KOLUMNY = 6
    const val RZEDY_MIN = 8
    const val RZEDY_MAX = 14

    // Minimalna szerokość (w kolumnach) szerokiego przycisku.
    const val SZEROKI_MIN = 3

    const val BTN = "btn"             // przycisk (makro to też btn)
    const val MIDI = "midi"           // przycisk z celem MIDI
    const val PAD = "pad"             // pad
    const val GALKA = "galka"         // gałka nad wybraną wartością

    const val WLASNY = "Własny"       // nazwa pustego ekranu

    // Cel MIDI jako tekst: litera z MIDI_FORMY, dwukropek i liczba 0–127, np. "g:60".
    private val MIDI_CEL = Regex("([gsptn]):(\\d{1,3})")
    const val MIDI_FORMY = "gsptn"

    /** Rozłóż cel MIDI na (rodzaj, liczba) albo null, gdy nie jest poprawny. */
    fun midi(cel: String?): Pair<Char, Int>? {
        // A null or non-matching target gives null. The regex allows up to three digits, so
        // "g:300" matches the pattern but is then rejected by the 0..127 check.
        val m = MIDI_CEL.matchEntire(cel ?: return null) ?: return null
        val nr = m.groupValues[2].toInt()
        return if (nr in 0..127) m.groupValues[1][0] to nr else null
    }

    /** Dozwolone źródła wartości suwaka szerokiego przycisku (dla [Power.ok]). */
    val SUWAKI = listOf("vol", "bri", "warm", "tsz")

    /** Gotowe sloty widżetów. */
    val WIDZETY = listOf(Slot(listOf("@pogoda")), Slot(listOf("@odtwarzacz")), Slot(listOf("@pusc")))

    // Źródła wartości dla gałek wraz z etykietami.
    val GALKI: Map<String, String> = linkedMapOf("vol" to "Głośność", "bri" to "Jasność", "warm" to "Tryb nocny")

    /** Sprawdza układ: nazwę, liczbę elementów, co najwyżej jeden pad, mieszczenie
     *  się w siatce, reguły poszczególnych typów i brak nachodzenia elementów. */
    fun ok(u: PowerUklad, prosty: Boolean = false): Boolean {
        // The screen name must be 1–14 non-blank characters, and a screen may hold at most 60
        // elements.
        if (u.nazwa.isBlank() || u.nazwa.length > 14 || u.elementy.size > 60) return false
        if (u.elementy.count { it.typ == PAD } > 1) return false
        // Zajęte komórki: żaden element nie może wyjść poza siatkę ani nachodzić na inny.
        val zajete = HashSet<Int>()
        for (e in u.elementy) {
            // An element must lie fully inside the grid. For example, x=4 with w=3 reaches column
            // 7, which is past the 6 columns, so the screen is rejected.
            if (e.w < 1 || e.h < 1 || e.x < 0 || e.y < 0 ||
                e.x + e.w > KOLUMNY || e.y + e.h > RZEDY_MAX) return false
            when (e.typ) {
                BTN -> {
                    val s = e.slot ?: return false
                    // The key list must pass Klawisze.ok under the same `prosty` flag, and its
                    // first key must not be "@power".
                    if (!Klawisze.ok(s, prosty) || s.k[0] == "@power") return false
                    // szeroki przycisk wymaga miejsca, a jego suwak znanego źródła wartości
                    if (s.szeroki) {
                        if (e.w < SZEROKI_MIN) return false
                        // The slider's value source is read from the second key. When that key is
                        // missing, getOrNull gives null, which is not in SUWAKI, so the screen is
                        // rejected.
                        if (s.suwak && s.k.getOrNull(1) !in SUWAKI) return false
                    }
                }
                PAD -> if (e.w < 3 || e.h < 2) return false
                // The target letter sets the minimum size: 's' needs width 2, 'p' needs height 2,
                // and 'g', 't' and 'n' have no minimum. An invalid target gives null and falls to
                // `else`, which rejects the screen.
                MIDI -> when (midi(e.cel)?.first) {
                    'g' -> Unit
                    's' -> if (e.w < 2) return false
                    'p' -> if (e.h < 2) return false
                    't', 'n' -> Unit
                    else -> return false
                }
                // The knob target must be a key of GALKI, so "tsz" is refused here even though it
                // is allowed for sliders. A knob needs at least 2×2 cells.
                GALKA -> if (e.cel !in GALKI || e.w < 2 || e.h < 2) return false
                else -> return false
            }
            for (y in e.y until e.y + e.h) for (x in e.x until e.x + e.w) {
                if (!zajete.add(y * KOLUMNY + x)) return false
            }
        }
        return true
    }

    private fun btn(x: Int, y: Int, w: Int, h: Int, k: Array<String>, l: String? = null) =
        PowerElem(BTN, x, y, w, h, Slot(k.toList(), l))

    private fun makro(x: Int, y: Int, w: Int, h: Int, id: String) =
        btn(x, y, w, h, arrayOf("@makro", id))

    fun domyslne(): List<PowerUklad> {
        // The ready-made macros are laid out two per row, each 3 wide and 2 tall. Index i goes to
        // column (i%2)*3 and row (i/2)*2, so i=3 lands at (3, 2).
        val makra = Makra.GOTOWE.mapIndexed { i, m ->
            makro(x = (i % 2) * 3, y = (i / 2) * 2, w = 3, h = 2, id = m.id)
        }
        // Each built-in screen has at most one pad and fits within RZEDY_MAX rows.
        return listOf(
            PowerUklad("Praca", listOf(
                PowerElem(PAD, 0, 0, 6, 6),
                btn(0, 6, w = 2, h = 1, k = arrayOf("ctrl", "c")),
                btn(2, 6, w = 2, h = 1, k = arrayOf("ctrl", "v")),
                btn(4, 6, w = 2, h = 1, k = arrayOf("enter")),
                btn(0, 7, w = 1, h = 1, k = arrayOf("esc")),
                btn(1, 7, w = 1, h = 1, k = arrayOf("tab")),
                btn(2, 7, w = 1, h = 1, k = arrayOf("ctrl", "z")),
                btn(3, 7, w = 1, h = 1, k = arrayOf("ctrl", "a")),
                btn(4, 7, w = 1, h = 1, k = arrayOf("backspace")),
                btn(5, 7, w = 1, h = 1, k = arrayOf("alt", "tab")),
                makro(0, 8, 3, 2, "wklejWyslij"), makro(3, 8, 3, 2, "kopiujWszystko"),
                makro(0, 10, 2, 2, "wyczysc"), makro(2, 10, 2, 2, "szukajSchowek"),
                makro(4, 10, 2, 2, "dwaOkna")
            )),
            PowerUklad("Makra", makra),
            PowerUklad("Film", listOf(
                PowerElem(GALKA, 0, 0, w = 6, h = 5, cel = "vol"),
                btn(0, 5, w = 3, h = 2, k = arrayOf("playpause")),
                btn(3, 5, w = 3, h = 2, k = arrayOf("f11"), l = "Pełny ekran"),
                btn(0, 7, w = 2, h = 1, k = arrayOf("left"), l = "W tył"),
                btn(2, 7, w = 2, h = 1, k = arrayOf("right"), l = "W przód"),
                btn(4, 7, w = 2, h = 1, k = arrayOf("volmute")),
                makro(0, 8, 3, 1, "film"), makro(3, 8, 3, 1, "naTv"),
                PowerElem(PAD, 0, 9, w = 6, h = 3)
            )),
            PowerUklad("Światło", listOf(
                PowerElem(GALKA, 0, 0, w = 3, h = 3, cel = "vol"),
                PowerElem(GALKA, 3, 0, w = 3, h = 3, cel = "bri"),
                PowerElem(GALKA, 0, 3, w = 3, h = 3, cel = "warm"),
                PowerElem(PAD, 3, 3, w = 3, h = 3),
                btn(0, 6, w = 2, h = 2, k = arrayOf("@zablokuj")),
                btn(2, 6, w = 2, h = 2, k = arrayOf("@sen")),
                makro(4, 6, 2, 2, "koniec")
            )),
            PowerUklad(WLASNY, emptyList())
        )
    }

    // --- Zapis układów w JSON ---

    /** Układy → JSON: n = nazwa, e = elementy (t, x, y, w, h, k, l, c). */
    fun doJson(l: List<PowerUklad>): String = JSONArray().apply {
        l.forEach { u ->
            put(JSONObject().put("n", u.nazwa).put("e", JSONArray().apply {
                u.elementy.forEach { e ->
                    put(JSONObject().put("t", e.typ)
                        .put("x", e.x).put("y", e.y).put("w", e.w).put("h", e.h).apply {
                            // Keys and label are written only when the element has a slot, and the
                            // label only when it is non-null. The target is written under "c".
                            e.slot?.let { put("k", JSONArray(it.k)); it.l?.let { l -> put("l", l) } }
                            e.cel?.let { put("c", it) }
                        })
                }
            }))
        }
    }.toString()

    /** JSON → układy; ekrany nieprzechodzące [ok] są pomijane, a gdy nic nie zostanie, wracają domyślne. */
    fun zJson(s: String?, prosty: Boolean = false): List<PowerUklad> {
        // Missing or blank saved data gives the default screens.
        if (s.isNullOrBlank()) return domyslne()
        val l = try {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { i ->
                try {
                    val o = a.getJSONObject(i)
                    val e = o.getJSONArray("e")
                    val u = PowerUklad(o.getString("n"), (0 until e.length()).map { j ->
                        val oe = e.getJSONObject(j)
                        // Only elements that have a "k" array get a slot. A "l" label without keys
                        // is ignored.
                        val k = oe.optJSONArray("k")
                        PowerElem(oe.getString("t"), oe.getInt("x"), oe.getInt("y"),
                            oe.getInt("w"), oe.getInt("h"),
                            k?.let { arr -> Slot((0 until arr.length()).map { arr.getString(it) },
                                if (oe.has("l")) oe.getString("l") else null) },
                            if (oe.has("c")) oe.getString("c") else null)
                    })
                    if (ok(u, prosty)) u else null            // uszkodzony ekran pada w całości
                } catch (ex: Exception) { null }
            }
        } catch (ex: Exception) { emptyList() }
        // The limit is applied after filtering, so the result is the first MAX valid screens in
        // stored order.
        return l.take(MAX).ifEmpty { domyslne() }
    }
}
