/*
 * Autocorrect of the Bober keyboard. KlawBober reports every typed character (znak), Polish-letter
 * swap (podmien), word end (koniecSlowa), double-space period (kropka) and reset, so the word being
 * typed and its start in Pole.wartosc are known. At a word end an unknown word of three or more
 * letters is swapped for the closest known one (one edit away: a swap of neighbours, a letter
 * changed, added or missing; a changed letter costs less when the keys touch). The dictionary is
 * learned from the words typed and kept on the phone in the "slowa" preferences. The last
 * correction (wybor) is undone by Backspace or by a tap on its outline (stukKartki), and the word
 * the user kept is learned.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Autokorekta klawiatury Bober ze słownikiem uczonym w telefonie. */
object AutoKor {
    /** Poprawka w tekście pola: od pozycji [od] stoi [teraz], a było [byl]. */
    class Wybor(val od: Int, val byl: String, val teraz: String)

    /** Ostatnia poprawka, do cofnięcia Backspace'em albo stuknięciem. */
    var wybor by mutableStateOf<Wybor?>(null)
        private set
    var gotowy by mutableStateOf(false)
        private set
    /** Rośnie z każdym nauczonym słowem. */
    var wersjaSlow by mutableStateOf(0)
        private set

    private const val MIN_ZNANE = 2        // tyle razy wpisane słowo uchodzi za znane
    private const val MAX_SLOW = 5000

    private val slowa = HashMap<String, Int>()
    private var prefs: SharedPreferences? = null
    // Poprawki stojące jeszcze w tekście: obwódki wokół nich.
    private val poprawki = ArrayList<Wybor>()

    // Pisane słowo: jego litery i początek w tekście pola.
    private val slowo = StringBuilder()
    private var slowoOd = 0
    // Pierwsza litera słowa jest wielka tylko przez samowielką.
    private var samaWielka = false

    private val RZEDY = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")

    fun wczytaj(ctx: Context) {
        if (gotowy) return
        val p = ctx.getSharedPreferences("slowa", Context.MODE_PRIVATE)
        prefs = p
        for ((k, v) in p.all) if (v is Int && v > 0) slowa[k] = v
        gotowy = true
    }

    /** Zeruje pisane słowo i ostatnią poprawkę (tekst zmienił się inną drogą). */
    fun reset() {
        slowo.setLength(0)
        samaWielka = false
        wybor = null
    }

    /** Wstawiono [txt] tuż przed kursorem; [samaWielka] — wielka litera przyszła z samowielkiej. */
    fun znak(txt: String, samaWielka: Boolean = false) {
        if (txt.isEmpty() || !txt.all { it.isLetterOrDigit() }) { slowo.setLength(0); return }
        val kursor = Pole.wartosc.selection.start
        if (slowo.isEmpty()) {
            slowoOd = kursor - txt.length
            this.samaWielka = samaWielka
        }
        slowo.append(txt)
        wybor = null
    }

    /** Ostatnią literę zamieniono na [t] (polska litera). */
    fun podmien(t: String) {
        if (slowo.isEmpty()) return
        slowo.setLength(slowo.length - 1)
        slowo.append(t)
    }

    /** Spację na pozycji [poz] zamieniono na ". ": poprawka przed nią zostaje na dobre. */
    fun kropka(poz: Int) {
        slowo.setLength(0)
        if ((wybor?.od ?: Int.MAX_VALUE) < poz) wybor = null
    }

    /** Koniec słowa (spacja, znak przestankowy, Enter): nieznane słowo dostaje poprawkę, znane się uczy. */
    fun koniecSlowa() {
        val s = slowo.toString()
        val od = slowoOd
        val sama = samaWielka
        slowo.setLength(0)
        if (s.isEmpty()) return
        val v = Pole.wartosc
        val kursor = v.selection.start
        // Słowo musi nadal stać tuż przed kursorem, tak jak je wpisano.
        if (!v.selection.collapsed || od < 0 || od + s.length != kursor ||
            kursor > v.text.length || v.text.substring(od, kursor) != s) return
        if (!Opcje.autokorekta || Pole.stanPola == "haslo" || KlawBober.cel != null) return
        val klucz = if (sama) s.lowercase() else s
        if (s.length >= 3 && s.all { it.isLetter() } && !znane(klucz)) {
            val nowe = popraw(s.lowercase())?.let { wielkosc(s, it) }
            if (nowe != null && nowe != s) {
                Pole.zmiana(TextFieldValue(v.text.replaceRange(od, kursor, nowe), TextRange(od + nowe.length)))
                val w = Wybor(od, s, nowe)
                wybor = w
                poprawki += w
                return
            }
        }
        ucz(klucz)
    }

    /** Backspace tuż po poprawce ją cofa; true, gdy Backspace na to poszedł. */
    fun kasuj(): Boolean {
        val w = wybor ?: return false
        wybor = null
        val v = Pole.wartosc
        val koniec = w.od + w.teraz.length
        val kursor = v.selection.start
        // Kursor stoi zaraz za poprawką albo za spacją po niej.
        if (!v.selection.collapsed || kursor < koniec || kursor > koniec + 1 || !stoi(v.text, w)) return false
        cofnij(w, kursor)
        return true
    }

    /** Stuknięcie w obwódkę [min]..[max]: stojąca tam poprawka wraca do słowa wpisanego. */
    fun stukKartki(min: Int, max: Int): Boolean {
        val v = Pole.wartosc
        val w = poprawki.lastOrNull { it.od == min && it.od + it.teraz.length == max && stoi(v.text, it) } ?: return false
        wybor = null
        cofnij(w, v.selection.start)
        return true
    }

    /** Obwódki wokół poprawek, które nadal stoją w tekście. */
    fun obwodki(tekst: String, zazn: TextRange): List<TextRange> {
        if (!Opcje.autokorekta || Pole.stanPola == "haslo" || KlawBober.cel != null) return emptyList()
        poprawki.removeAll { !stoi(tekst, it) }
        val w = wybor
        return poprawki.filter { it !== w && !(zazn.min < it.od + it.teraz.length && zazn.max > it.od) }
            .map { TextRange(it.od, it.od + it.teraz.length) }
    }

    private fun stoi(tekst: String, w: Wybor) =
        w.od >= 0 && w.od + w.teraz.length <= tekst.length &&
            tekst.regionMatches(w.od, w.teraz, 0, w.teraz.length)

    // Przywraca słowo wpisane i uczy się go, żeby go więcej nie poprawiać.
    private fun cofnij(w: Wybor, kursor: Int) {
        poprawki.remove(w)
        val v = Pole.wartosc
        val nowy = v.text.replaceRange(w.od, w.od + w.teraz.length, w.byl)
        val k = (kursor + w.byl.length - w.teraz.length).coerceIn(0, nowy.length)
        Pole.zmiana(TextFieldValue(nowy, TextRange(if (kursor > w.od) k else kursor)))
        repeat(MIN_ZNANE) { ucz(w.byl) }
    }

    private fun znane(s: String) =
        (slowa[s] ?: 0) >= MIN_ZNANE || (slowa[s.lowercase()] ?: 0) >= MIN_ZNANE

    private fun ucz(s: String) {
        if (s.length < 2 || !s.all { it.isLetter() }) return
        if (slowa.size >= MAX_SLOW && s !in slowa) return
        val n = (slowa[s] ?: 0) + 1
        slowa[s] = n
        prefs?.edit()?.putInt(s, n)?.apply()
        wersjaSlow++
    }

    /** Najbliższe znane słowo o jedną zmianę od [s] (małymi literami) albo null. */
    private fun popraw(s: String): String? {
        val propozycje = ArrayList<Pair<Float, String>>()
        for ((w, n) in slowa) {
            if (n < MIN_ZNANE || kotlin.math.abs(w.length - s.length) > 1) continue
            val koszt = koszt(s, w.lowercase()) ?: continue
            // Częstsze słowo wygrywa przy równym koszcie.
            propozycje += (koszt - n.coerceAtMost(100) / 1000f) to w
        }
        return propozycje.sortedBy { it.first }.firstOrNull()?.second
    }

    /** Koszt jednej zmiany z [a] na [b]; null, gdy dzieli je więcej. */
    private fun koszt(a: String, b: String): Float? {
        if (a == b) return null
        if (a.length == b.length) {
            val rozne = a.indices.filter { a[it] != b[it] }
            if (rozne.size == 1) return if (sasiednie(a[rozne[0]], b[rozne[0]])) 0.5f else 1f
            // Zamienione sąsiednie litery: "teh" → "the".
            if (rozne.size == 2 && rozne[1] == rozne[0] + 1 &&
                a[rozne[0]] == b[rozne[1]] && a[rozne[1]] == b[rozne[0]]) return 0.6f
            return null
        }
        val (dl, kr) = if (a.length > b.length) a to b else b to a
        var i = 0
        while (i < kr.length && dl[i] == kr[i]) i++
        // Jedna litera za dużo albo brakująca.
        return if (dl.substring(i + 1) == kr.substring(i)) 0.8f else null
    }

    private fun sasiednie(x: Char, y: Char): Boolean {
        val rx = RZEDY.indexOfFirst { x in it }
        val ry = RZEDY.indexOfFirst { y in it }
        if (rx < 0 || ry < 0 || kotlin.math.abs(rx - ry) > 1) return false
        val px = RZEDY[rx].indexOf(x) + rx * 0.5f
        val py = RZEDY[ry].indexOf(y) + ry * 0.5f
        return kotlin.math.abs(px - py) <= 1f
    }

    // Poprawka przejmuje wielkość liter słowa wpisanego.
    private fun wielkosc(wzor: String, s: String): String = when {
        wzor.length > 1 && wzor.all { it.isUpperCase() } -> s.uppercase()
        wzor[0].isUpperCase() -> s.replaceFirstChar { it.uppercaseChar() }
        else -> s
    }
}
