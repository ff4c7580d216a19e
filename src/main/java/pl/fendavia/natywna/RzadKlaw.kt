/*
 * Keeps the Compose state for a five-slot key row shown above the native keyboard, and moves
 * elements between that row, a panel of candidates and the buttons on the island beside it. Row
 * elements are strings: "m:" plus a modifier name, or "s:" plus slot keys that slot splits on "+".
 * rzad reads the saved row and falls back to DOMYSLNY, while postaw, zamien and domyslny write it
 * back through zapisz. Taps go through stukRzad, stukWyspa and stukPanel, which either complete a
 * pending selection or record a new one. zgas and odznacz clear that state.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.hypot
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.Slot

/**
 * Rząd klawiszy nad klawiaturą natywną oraz przyciski na wyspie obok niego.
 */
object RzadKlaw {
    var wiecej by mutableStateOf(false)
    var drgnij by mutableStateOf(0)
    // klawisz rządu wybrany stuknięciem do zamiany
    var zamiana by mutableStateOf<Int?>(null)
    // element panelu wybrany stuknięciem
    var zPanelu by mutableStateOf<String?>(null)
    var ciag by mutableStateOf<String?>(null)
    var ciagPoz by mutableStateOf(Offset.Zero)
    var nad by mutableStateOf<Int?>(null)
    /**
     * Screen rectangles keyed by row index; as snapshot state, changes to this map are observed by
     * composables.
     */
    val miejsca = mutableStateMapOf<Int, Rect>()
    var widoczny by mutableStateOf(false)
    // przycisk wyspy wybrany stuknięciem
    var zWyspy by mutableStateOf<Int?>(null)
    var nadWyspa by mutableStateOf<Int?>(null)
    /**
     * Unlike miejsca, this is a plain HashMap, so writing rectangles into it does not trigger
     * recomposition.
     */
    val wyspa = HashMap<Int, Rect>()

    // dane zrzuconego elementu; zrzutNr rośnie przy każdym zrzucie
    var zrzutNr by mutableStateOf(0)
    var zrzutNapis by mutableStateOf<String?>(null)
    /**
     * zrzutZ and zrzutNa are not state; zrzuc sets them before bumping zrzutNr, so anything
     * reacting to the counter reads the new positions.
     */
    var zrzutZ = Offset.Zero
    var zrzutNa = Offset.Zero
    /** Podświetlenie miejsca, w które trafił zrzut. */
    var blyskRzad by mutableStateOf<Int?>(null)   // klawisz nad klawiaturą
    var blyskWyspa by mutableStateOf<Int?>(null)  // przycisk nad klawiaturą

    /**
     * The counter is incremented last, so two drops of the same text still register as distinct
     * changes.
     */
    fun zrzuc(napis: String, z: Offset, na: Offset, rzad: Int?, wyspa: Int?) {
        zrzutNapis = napis; zrzutZ = z; zrzutNa = na
        blyskRzad = rzad; blyskWyspa = wyspa
        zrzutNr++
    }

    /**
     * Distance from p to the nearest edge of r, zero when p is inside; each axis takes the
     * positive overshoot past either side. Example: r spanning x 0..10 and y 0..10 with p at (13,
     * 14) gives dx 3, dy 4 and a distance of 5.
     */
    fun odleglosc(r: Rect, p: Offset): Float {
        val dx = maxOf(r.left - p.x, 0f, p.x - r.right)
        val dy = maxOf(r.top - p.y, 0f, p.y - r.bottom)
        return hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    // --- przenoszenie przycisków nad klawiaturę natywną ---

    private fun listaWyspy() = Sterowanie.uklad.lista(Sterowanie.pisanie)

    /**
     * Turns an element into a Slot for the island: "m:ctrl" becomes a slot with the single key
     * ctrl, "s:" strings are parsed by slot, and anything else yields null.
     */
    private fun naSlot(e: String): Slot? =
        if (e.startsWith("m:")) Slot(listOf(e.substring(2))) else slot(e)

    /**
     * Reverse of naSlot, used to move an island button into the row: slots with l set and wide
     * slots are refused, a lone modifier key becomes its "m:" form, and the result must still pass
     * ok.
     */
    private fun zeSlotu(s: Slot): String? {
        if (s.l != null || s.szeroki) return null
        val e = if (s.k.size == 1 && s.k[0] in MODY) "m:${s.k[0]}"
                else "s:${s.id}"
        return e.takeIf(::ok)
    }

    /** Stawia element na miejscu k wyspy; zwraca, czy się zmieścił. */
    fun naWyspe(k: Int, e: String): Boolean {
        val s = naSlot(e) ?: return false
        // An out-of-range k returns false without any message, while a refused replacement shows a
        // notice.
        if (k in 0 until listaWyspy().size) {
            if (!Sterowanie.uklad.zastap(k, s, Sterowanie.pisanie)) {
                Sterowanie.pokaz(tr("Tu się nie zmieści", "It will not fit here"), true)
                return false
            }
            Sterowanie.zapiszUklad(); Sterowanie.wibruj(12)
            return true
        }
        return false
    }

    /** Zamienia klawisz i rządu z przyciskiem k wyspy. */
    fun zamienZWyspa(i: Int, k: Int) {
        // The island button is checked first, so nothing changes when it cannot live in the row.
        val o = listaWyspy().getOrNull(k) ?: return
        val e = zeSlotu(o)
        if (e == null) {
            Sterowanie.pokaz(tr("Tego przycisku nie da się postawić nad klawiaturą", "This button cannot be placed above the keyboard"), true)
            return
        }
        // klawisz rządu brany przed zmianą rządu
        val w = rzad().getOrNull(i) ?: return
        // The row is rewritten only when the island accepted w, so a failed swap leaves both sides
        // as they were.
        if (naWyspe(k, w)) postaw(i, e)
    }

    // --- wybór stuknięciem zamiast przeciągania ---

    /** Stuknięcie w klawisz i rządu. */
    fun stukRzad(i: Int) {
        // Precedence: a pending panel choice is placed at i, then a pending island button is
        // swapped with i, then a pending row key is swapped with i. Tapping the same key again
        // only deselects it, and with nothing pending, i becomes the selection.
        zPanelu?.let { postaw(i, it); zPanelu = null; return }
        zWyspy?.let { zamienZWyspa(i, it); zWyspy = null; return }
        zamiana?.let { if (it == i) { zamiana = null; return }
             zamien(it, i); zamiana = null; return }
        zamiana = i
        Sterowanie.wibruj(10)
    }

    /** Stuknięcie w przycisk k wyspy. */
    fun stukWyspa(k: Int) {
        // Same scheme for the island: a panel choice goes onto button k, a selected row key swaps
        // with k, and another selected island button moves to k.
        zPanelu?.let { naWyspe(k, it); zPanelu = null; return }
        zamiana?.let { zamienZWyspa(it, k); zamiana = null; return }
        // wybrany wcześniej inny przycisk wyspy przenosi się na miejsce k
        zWyspy?.let { if (it == k) { zWyspy = null; return }
             if (Sterowanie.uklad.przenies(it, k, Sterowanie.pisanie)) { Sterowanie.zapiszUklad(); Sterowanie.wibruj(12) }
             zWyspy = null; return }
        zWyspy = k
        Sterowanie.wibruj(10)
    }

    /** Stuknięcie w element panelu. */
    fun stukPanel(e: String) {
        // A pending row key or island button receives e; otherwise the tap toggles e as the panel
        // selection.
        zamiana?.let { postaw(it, e); zamiana = null; return }
        zWyspy?.let { naWyspe(it, e); zWyspy = null; return }
        zPanelu = if (zPanelu == e) null else e
        Sterowanie.wibruj(10)
    }

    // --- STAN ---

    fun slot(e: String): Slot? =
        if (e.startsWith("s:")) Slot(e.substring(2).split("+")) else null

    /**
     * Only the four names in MODY are valid modifiers; "s:" elements must not be wide and must
     * pass Klawisze.ok, which gets whether the profile is "prosty".
     */
    fun ok(e: String): Boolean {
        if (e.startsWith("m:")) return e.substring(2) in MODY
        if (e.startsWith("s:")) {
            val s = slot(e)
            return s != null && !s.szeroki &&
                Klawisze.ok(s, Pilot.profil == "prosty")
        }
        return false
    }

    /** Zapisany rząd, jeśli jest pełny i poprawny — albo domyślny. */
    fun rzad(): List<String> {
        // A saved list shorter than ILE, or with any invalid element, is discarded whole in favour
        // of DOMYSLNY; entries beyond ILE are ignored.
        val r = Opcje.klawRzad.takeIf { it.size >= ILE && it.all(::ok) }
        return r?.take(ILE) ?: DOMYSLNY
    }

    private fun zapisz(r: List<String>) {
        Opcje.klawRzad = r
        // Persisted as one string joined with "|".
        Opcje.zapisz("klawRzad", r.joinToString("|"))
        Sterowanie.wibruj(12)
    }

    fun postaw(i: Int, e: String) {
        val r = rzad().toMutableList()
        if (i !in r.indices) return
        val stary = r.indexOf(e)
        // Example: with the row ctrl, alt, win, esc, tab, postaw(0, "s:tab") gives tab, alt, win,
        // esc, ctrl, so an element appears only once.
        if (stary >= 0) r[stary] = r[i]   // podmiana, nie duplikat
        r[i] = e
        zapisz(r)
    }

    fun zamien(i: Int, j: Int) {
        if (i == j) return
        val r = rzad().toMutableList()
        // r[j] is read as the new r[i] before also overwrites r[j] with the old r[i].
        r[i] = r[j].also { r[j] = r[i] }
        zapisz(r)
    }

    fun domyslny() = zapisz(DOMYSLNY)

    /**
     * Resets the menu, all selections and the hover state.
     */
    fun zgas() { wiecej = false; odznacz(); ciag = null; nad = null; nadWyspa = null }
    fun odznacz() { zamiana = null; zPanelu = null; zWyspy = null }

    // --- powierzchnia ---

    fun napis(e: String): String =
        if (e.startsWith("m:")) Klawisze.NAPISY[e.substring(2)] ?: e
        else slot(e)?.let {
            // Single-key arrow slots show a triangle glyph instead of their name; when slot
            // returns null, the raw string is shown.
            if (it.k.size == 1) STRZALKI[it.k[0]] ?: it.nazwa else it.nazwa
        } ?: e

    fun ikona(e: String): String? = when {
        e == "m:win" -> "layout-grid"
        e == "m:shift" -> "arrow-big-up"
        e.startsWith("m:") -> null
        else -> slot(e)?.let {
            if (it.k == listOf("tab")) "arrow-right-to-line"
            else Wyglad.ikonaSlotu(it)
        }
    }

    fun wlaczony(e: String): Boolean = when {
        // Shift counts as on while KlawBober.shift is positive, and other modifiers while they are
        // present in KlawBober.mody.
        e == "m:shift" -> KlawBober.shift > 0
        e.startsWith("m:") -> e.substring(2) in KlawBober.mody
        // przyciski-przełączniki świecą, gdy ich opcja jest włączona
        slot(e)?.k == listOf("@autokor") -> Opcje.autokorekta
        slot(e)?.k == listOf("@autoPisz") -> Opcje.autoPisanie
        else -> false
    }

    fun uzyj(e: String) {
        if (e.startsWith("m:")) {
            // Shift is sent as "shift", and other modifiers as the whole "m:" string.
            if (e == "m:shift") KlawBober.akcja("shift") else KlawBober.akcja(e)
            return
        }
        val s = slot(e) ?: return
        // A single labelled key goes to KlawBober as "k:" plus the key and skips the modifier
        // reset below.
        if (s.k.size == 1 && Klawisze.NAPISY.containsKey(s.k[0])) {
            KlawBober.akcja("k:${s.k[0]}")
            return
        }
        Sterowanie.wibruj(8)
        // Any other slot clears the latched modifiers before it runs.
        KlawBober.mody = emptySet()
        // przy aktywnym polu klawisze idą do niego; skróty specjalne ("@...") są wtedy pomijane
        KlawBober.cel?.let { cel ->
            if (s.k.any { it.startsWith("@") }) return
            cel.klawisze(s.k)
            return
        }
        Sterowanie.wykonaj(s, "klawiatura")
        // same klawisze z napisami: odświeżenie pola
        if (s.k.all { it in Klawisze.NAPISY }) Pole.odNowa()
    }

    fun wszystkie(): List<String> {
        val prosty = Pilot.profil == "prosty"
        // Panel candidates are shortcuts that are not a lone modifier, actions that are not
        // hidden, and one "@scena" slot per scene, all filtered as in ok.
        val slot = Klawisze.SKROTY
            .filter { !(it.k.size == 1 && it.k[0] in MODY) } +
            Klawisze.AKCJE.keys.filter { a -> a !in Klawisze.UKRYTE }
                .map { a -> Slot(listOf(a)) } +
            ScenyStan.sceny.map { s -> Slot(listOf("@scena", s.id)) }
        // Modifiers always lead the list; distinct applies only to the slot part.
        return MODY.map { "m:$it" } +
            (slot.filter { !it.szeroki && Klawisze.ok(it, prosty) }.map { "s:${it.id}" })
                .distinct()
    }

    /**
     * Row length: rzad always returns exactly this many elements.
     */
    const val ILE = 5

    /** Domyślny rząd klawiszy. */
    val DOMYSLNY = listOf("m:ctrl", "m:alt", "m:win", "s:esc", "s:tab")

    private val MODY = listOf("ctrl", "alt", "win", "shift")

    private val STRZALKI =
        mapOf("up" to "▲", "down" to "▼", "left" to "◀", "right" to "▶")
}
