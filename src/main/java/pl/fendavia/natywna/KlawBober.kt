/*
 * Turns on-screen key presses into text edits and computer key combos, with `akcja` dispatching
 * each key code to a letter, space, backspace, shift, modifier, arrow or mode handler. When `cel`
 * is set, text and keys go to that target; otherwise edits are applied to `Pole.wartosc` as new
 * `TextFieldValue`s, and combos go out through `Sterowanie.keys`. Private flags such as `ostLit`,
 * `poSpacji`, `shiftSam`, `odmowa` and `modUzyty` carry state from one press to the next, and most
 * handlers reset them first. `AutoKor` is told about every insertion, word end and reset so that
 * its state keeps pace with the text.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.math.abs

object KlawBober {

    /**
     * Set true by the "sys" key when there is no `cel`; `aktywna` returns false while it stays
     * set.
     */
    var sys by mutableStateOf(false)
    var cel: KlawCel? = null
    var warstwa by mutableStateOf("abc")
    /**
     * 0 means off, 1 means one capital (cleared by `poLiterze` after a letter), 2 means locked
     * (set by a double tap in `akcja`).
     */
    var shift by mutableStateOf(0)
    /**
     * Held modifiers, toggled by "m:" keys and emptied once a combo is sent or a plain character
     * is typed.
     */
    var mody by mutableStateOf<Set<String>>(emptySet())
    /**
     * When set, mode switches ("mysz", "mow") go to this callback instead of
     * `Sterowanie.ustawTryb`.
     */
    var trybCel: ((String) -> Unit)? = null

    class Podglad(val k: String, val napis: String, val x: Float, val y: Float)
    var podglad by mutableStateOf<Podglad?>(null)

    private val KONIEC_SLOWA = ".,?!:;)"
    // te znaki wpisane tuż po spacji lądują przed nią
    private val PRZED_SPACJE = ".,?!:;"

    /**
     * The last inserted letter; `akcja` clears it on every key, so `podmien` only works directly
     * after `litera`.
     */
    private var ostLit: String? = null
    /**
     * Becomes true once a combo is sent while modifiers are held, so releasing a lone Win tap can
     * still send "win".
     */
    private var modUzyty = false
    // ostatni klawisz był spacją — druga spacja wstawia kropkę
    private var poSpacji = false
    private var shiftSam = false   // ⇧ włączony automatycznie — do auto-cofnięcia
    private var odmowa = false  // auto-⇧ odrzucony ręcznie — bez samej wielkiej do następnej litery
    /**
     * Time in milliseconds of the previous shift tap, compared against 350 ms to detect a double
     * tap.
     */
    private var shiftT = 0L

    /**
     * A new touch runs the previous touch's pending callback after replacing it; `puszczony`
     * clears it only if it is the same instance.
     */
    fun nowyDotyk(wczesnie: (() -> Unit)?) {
        modyGladzika = null
        val poprzedni = czekaDotyk
        czekaDotyk = wczesnie
        poprzedni?.invoke()
    }
    private var czekaDotyk: (() -> Unit)? = null
    private var modyGladzika: Set<String>? = null
    fun puszczony(wczesnie: (() -> Unit)?) { if (czekaDotyk === wczesnie) czekaDotyk = null }

    val WARSTWY = mapOf(
        "abc" to listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
        "123" to listOf("1234567890", "-/:;()&@\"", ".,?!'"),
        "#+=" to listOf("[]{}#%^*+=", "_\\|~<>€$£", ".,?!'"),
    )
    /**
     * Latin base letter to its Polish variant or variants; 'z' maps to two characters.
     */
    val PL = mapOf(
        'a' to "ą", 'c' to "ć", 'e' to "ę", 'l' to "ł",
        'n' to "ń", 'o' to "ó", 's' to "ś", 'z' to "żź", 'x' to "ź",
    )

    fun aktywna(): Boolean =
        Opcje.klawiatura == "bober" && !sys && Sterowanie.pisanie && Sterowanie.ekran == "pilot"

    // Hurtowy wstaw: jeden TextFieldValue dla całego napisu
    private fun wstaw(t: String) {
        // Without `cel`, the selection is replaced and the cursor lands after the insert, e.g.
        // "ab|c" with t = "x" gives "abx|c" at position 3.
        cel?.let { it.tekst(t); return }
        val wv = Pole.wartosc
        val a = wv.selection.min.coerceIn(0, wv.text.length)
        val b = wv.selection.max.coerceIn(0, wv.text.length)
        val nv = wv.text.substring(0, a) + t + wv.text.substring(b)
        Pole.zmiana(TextFieldValue(nv, TextRange(a + t.length)))
    }

    private fun naKomp(k: List<String>) {
        // Raw keys skip `wstaw` and `kasuj`, so autocorrect would otherwise track text that has
        // changed.
        AutoKor.reset()  // klawisze do kompa omijają wstaw/kasuj — zerujemy stan autokorekty
        cel?.let { it.klawisze(k); return }
        Sterowanie.keys(k); Pole.odNowa()
    }

    private fun zModami(k: String) {
        val l = mody.toMutableList()
        // Shift joins a combo only when other modifiers are held, e.g. {ctrl} with shift 1 and "c"
        // sends ctrl, shift, c.
        if (shift > 0 && l.isNotEmpty()) l.add("shift")
        l.add(k); naKomp(l); modUzyty = true; mody = emptySet()
    }

    // Samowielka: koniec zdania = . ? ! przed spacją.
    private fun poLiterze() { if (shift == 1) shift = 0; shiftSam = false; odmowa = false }
    fun samaWielka() {
        // Auto-capital applies only to a letter layout, outside password fields, without `cel`,
        // when no shift is active and no refusal is pending.
        if (cel == null && Pole.stanPola != "haslo" && warstwa == "abc" && shift == 0 && !odmowa && poczatekZdania()) { shift = 1; shiftSam = true }
    }
    private fun poczatekZdania(): Boolean {
        val wv = Pole.wartosc
        val c = wv.selection.start
        if (!wv.selection.collapsed || c > wv.text.length) return false
        // At the start of an empty field this counts as a sentence start only when `Pole.stanKomp`
        // is not null.
        if (c == 0) return wv.text.isEmpty() && Pole.stanKomp != null
        if (!wv.text[c - 1].isWhitespace()) return false
        // For example "Koniec. |" trims to "Koniec.", whose last character '.' makes this true.
        val przed = wv.text.substring(0, c).trimEnd()
        return przed.isNotEmpty() && przed.last() in ".?!"
    }
    private fun samaTeraz(): Boolean = shiftSam && shift == 1

    // znak interpunkcji po "słowo " → "słowo<znak> "
    private fun przedSpacje(c: Char): Boolean {
        if (cel != null || Pole.stanPola == "haslo") return false
        val wv = Pole.wartosc; val kursor = wv.selection.start
        // For "słowo |" with cursor 6 and ',', the space at 5 becomes ", ", giving "słowo, " with
        // the cursor at 7.
        if (!wv.selection.collapsed || kursor < 2 || kursor > wv.text.length || wv.text[kursor - 1] != ' ' || !wv.text[kursor - 2].isLetterOrDigit()) return false
        val nowy = wv.text.replaceRange(kursor - 1, kursor, "$c ")
        Pole.zmiana(TextFieldValue(nowy, TextRange(kursor + 1))); return true
    }

    fun duza(c: String): String = if (shift > 0 && warstwa == "abc") c.uppercase() else c

    fun litera(c: Char, zaSpacja: Boolean = false) {
        // With modifiers held, an ASCII letter or digit is sent as a lowercase combo instead of
        // being typed.
        if (mody.isNotEmpty() && c.isLetterOrDigit() && c.code < 128) { zModami(c.lowercase().toString()); return }
        mody = emptySet()   // zwykły znak kasuje wciśnięte modyfikatory
        if (c in KONIEC_SLOWA) AutoKor.koniecSlowa()
        // Punctuation typed right after a space is moved before it; a sentence end then re-arms
        // the auto-capital.
        if (zaSpacja && c in PRZED_SPACJE && przedSpacje(c)) { AutoKor.znak(c.toString()); poLiterze(); ostLit = null; if (c in ".?!") samaWielka(); return }
        if (c.isLetter()) samaWielka()
        // Records whether the capital came from the auto-shift; `AutoKor.znak` receives this.
        val R = c.isLetter() && samaTeraz()
        val txt = duza(c.toString())
        wstaw(txt)
        AutoKor.znak(txt, R)
        poLiterze(); ostLit = if (c.isLetter()) txt else null   // ostLit tylko po literze — do podmiany na polską
    }

    // podmiana ostatniej litery na polską: kasuj 1 i wstaw zamiennik
    fun podmien(z: String) {
        val p = ostLit ?: return; ostLit = null
        // The replacement keeps the case of the replaced letter.
        val t = if (p[0].isUpperCase()) z.uppercase() else z
        // With `cel`, a backspace plus the new text is sent without checking what is there.
        cel?.let { it.klawisze(listOf("backspace")); it.tekst(t); return }
        val wv = Pole.wartosc; val k = wv.selection.start
        // Without `cel`, it gives up unless the character before the cursor is still exactly
        // `ostLit`.
        if (!wv.selection.collapsed || k < 1 || k > wv.text.length || wv.text.substring(k - 1, k) != p) return
        val nowy = wv.text.replaceRange(k - 1, k, t)
        Pole.zmiana(TextFieldValue(nowy, TextRange(k))); AutoKor.podmien(t)
    }

    // Polska litera: wstaw + samowielka/shift jak przy zwykłej literze
    fun polska(z: String) {
        ostLit = null; poSpacji = false; Trafianie.potwierdz(); mody = emptySet(); samaWielka()
        val R = samaTeraz()
        val txt = duza(z); wstaw(txt); AutoKor.znak(txt, R); poLiterze()
    }

    // strzałki: z modem/shiftem do kompa; bez nich najpierw kursor w polu
    fun strzalka(k: String) {
        AutoKor.reset()
        if (mody.isEmpty() && shift <= 0) {
            if (cel != null) { naKomp(listOf(k)); return }
            // When `Pole.gladzik` cannot move the cursor, the arrow goes to the computer.
            if (!Pole.gladzik(if (k == "left") -1 else 1, 0)) naKomp(listOf(k))
        } else zModami(k)
    }

    fun gladzik(dx: Int, dy: Int) {
        AutoKor.reset(); poSpacji = false; ostLit = null
        // modyfikatory sprzed ruchu działają na wszystkie kroki jednego przesunięcia spacji
        val m = modyGladzika ?: mody.also { modyGladzika = it }
        mody = m
        if (cel != null && mody.isEmpty() && shift == 0) {
            repeat(abs(dx)) { naKomp(listOf(if (dx > 0) "right" else "left")) }
            repeat(abs(dy)) { naKomp(listOf(if (dy > 0) "down" else "up")) }
        } else if (mody.isEmpty() && shift <= 0) {
            if (!Pole.gladzik(dx, dy)) repeat(abs(dx)) { naKomp(listOf(if (dx > 0) "right" else "left")) }
        } else repeat(abs(dx)) { mody = m; strzalka(if (dx > 0) "right" else "left") }
    }

    // spacja po spacji za słowem = kropka
    private fun spacja() {
        AutoKor.koniecSlowa()
        val wv = Pole.wartosc; val k = wv.selection.start
        // A second space right after word, digit, ')' or a quote turns that space into ". ", e.g.
        // "ok |" at 3 becomes "ok. |" at 4.
        if (poSpacji && cel == null && Pole.stanPola != "haslo" && wv.selection.collapsed && k >= 2 && k <= wv.text.length && wv.text[k - 1] == ' ' && (wv.text[k - 2].isLetterOrDigit() || wv.text[k - 2] in ")\"”")) {
            val nowy = wv.text.replaceRange(k - 1, k, ". ")
            Pole.zmiana(TextFieldValue(nowy, TextRange(k + 1))); AutoKor.kropka(k - 1); poSpacji = false
            // Sets the capital directly, bypassing `samaWielka`, so an earlier refusal does not
            // block it.
            if (shift == 0 && warstwa == "abc") { shift = 1; shiftSam = true }
            return
        }
        wstaw(" "); poSpacji = true; samaWielka()
    }

    // Usuwa słowo przed kursorem; z modami, do celu albo przy pustym polu idzie do kompa
    fun kasujSlowo() {
        poSpacji = false; ostLit = null
        if (shiftSam) { shift = 0; shiftSam = false }
        Trafianie.cofnij(); AutoKor.reset()
        if (mody.isNotEmpty()) { zModami("backspace"); return }
        if (cel != null) { naKomp(listOf("backspace")); return }
        val wv = Pole.wartosc
        // An empty field sends ctrl+backspace to the computer instead.
        if (wv.text.isEmpty()) { Sterowanie.keys(listOf("ctrl", "backspace")); return }
        val a = wv.selection.min.coerceIn(0, wv.text.length); val b = wv.selection.max.coerceIn(0, wv.text.length)
        if (a != b) { Pole.zmiana(TextFieldValue(wv.text.removeRange(a, b), TextRange(a))); return }
        var i = a
        // Skips trailing whitespace, then removes one run of either word characters or other
        // symbols; "ab, cd|" removes only "cd".
        while (i > 0 && wv.text[i - 1].isWhitespace()) i--
        if (i > 0) { val slowo = wv.text[i - 1].isLetterOrDigit(); while (i > 0 && !wv.text[i - 1].isWhitespace() && wv.text[i - 1].isLetterOrDigit() == slowo) i-- }
        if (i == a) return
        // Steps back one more character if the cut would split a surrogate pair.
        if (i > 0 && wv.text[i].isLowSurrogate() && wv.text[i - 1].isHighSurrogate()) i--
        Pole.zmiana(TextFieldValue(wv.text.removeRange(i, a), TextRange(i)))
    }

    // Backspace: najpierw cofnięcie autokorekty, potem zwykłe kasowanie
    fun kasuj() {
        poSpacji = false; ostLit = null
        if (shiftSam) { shift = 0; shiftSam = false }
        Trafianie.cofnij()
        if (mody.isNotEmpty()) { zModami("backspace"); return }
        if (cel != null) { naKomp(listOf("backspace")); return }
        // True means the backspace was used up undoing an autocorrection.
        if (AutoKor.kasuj()) return
        val wv = Pole.wartosc
        if (wv.text.isEmpty()) { Sterowanie.keys(listOf("backspace")); return }
        val a = wv.selection.min; val b = wv.selection.max
        val nv: String; val kursor: Int
        if (a != b) { nv = wv.text.removeRange(a, b); kursor = a }
        else {
            if (a <= 0) return
            // Deletes both halves of a surrogate pair so an emoji is not split.
            val dl = if (a >= 2 && Character.isSurrogatePair(wv.text[a - 2], wv.text[a - 1])) 2 else 1
            kursor = a - dl; nv = wv.text.removeRange(kursor, a)
        }
        Pole.zmiana(TextFieldValue(nv, TextRange(kursor)))
    }

    // Główny rozdzielacz klawiszy
    fun akcja(k: String, wibr: Boolean = true) {
        if (wibr) Sterowanie.wibruj(8)
        // `poSpacji` survives only across consecutive spaces; its earlier value is kept for
        // `litera`.
        ostLit = null; val bylaPoSpacji = poSpacji; if (k != "spacja") poSpacji = false
        if (k != "bksp" && !k.startsWith("c:")) Trafianie.potwierdz()
        when {
            k.startsWith("c:") -> litera(k[2], bylaPoSpacji)
            k.startsWith("w:") -> warstwa = k.substring(2)
            // Left and right can move the field cursor first; other "k:" keys always go out as
            // combos.
            k == "k:left" || k == "k:right" -> strzalka(k.substring(2))
            k.startsWith("k:") -> zModami(k.substring(2))
            k.startsWith("m:") -> { val m = k.substring(2)
                if (m !in mody) { mody = mody + m; modUzyty = false }
                else { mody = mody - m
                    // sam tap Win bez innego klawisza = Win
                    if (m == "win" && !modUzyty && mody.isEmpty()) naKomp(listOf("win")) } }
            // Taps less than 350 ms apart lock shift at 2; otherwise a tap toggles between 0 and
            // 1. Tapping while the auto-shift is on sets `odmowa`.
            k == "shift" -> { val ter = System.currentTimeMillis(); if (shiftSam && shift == 1) odmowa = true; shift = if (ter - shiftT < 350) 2 else (if (shift > 0) 0 else 1); shiftT = ter; shiftSam = false }
            k == "bksp" -> kasuj()
            k == "spacja" -> when {
                mody.isNotEmpty() -> zModami("space")
                // With `cel`, a space is inserted plainly, with no double-space period.
                cel != null -> wstaw(" ")
                else -> spacja()
            }
            k == "enter" -> when {
                mody.isNotEmpty() -> zModami("enter")
                cel != null -> naKomp(listOf("enter"))
                else -> { AutoKor.koniecSlowa(); Pole.enter(); AutoKor.reset() }
            }
            k == "mysz" -> { mody = emptySet(); AutoKor.koniecSlowa(); trybCel?.invoke("mysz") ?: Sterowanie.ustawTryb("mysz") }
            k == "mow" -> { mody = emptySet(); AutoKor.koniecSlowa(); trybCel?.invoke("mow") ?: Sterowanie.ustawTryb("mow") }
            // With `cel`, that target is hidden; otherwise `sys` is raised.
            k == "sys" -> { mody = emptySet(); AutoKor.reset(); cel?.schowaj() ?: run { sys = true } }
        }
    }
}
