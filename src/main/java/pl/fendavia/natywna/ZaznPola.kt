/*
 * Tracks selection state for a text field's handles and menu, reading the field's value and layout
 * from Pole and writing selection changes back through Pole.zmiana. The layout is used only while
 * its text length matches the current value. The menu rectangle is built from that layout's cursor
 * rects and shifted by the field's screen offset before being passed to MenuZazn.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

// Zaznaczenie tekstu w polu: stan uchwytow, uklad tekstu i menu zaznaczenia.
object ZaznPola {
    var widac by mutableStateOf(false)
    var pad by mutableStateOf(false)
    // Przesuniecie pola na ekranie, dodawane do prostokata menu.
    var korzen: Offset = Offset.Zero
    var ukladNr by mutableStateOf(0)
        private set
    private var ukladLicz = 0

    /**
     * The counter only grows, so each call gives ukladNr a new value (3 becomes 4) that Compose
     * readers see as a change.
     */
    fun nowyUklad() { ukladLicz++; ukladNr = ukladLicz }

    fun uklad(): TextLayoutResult? {
        val u = Pole.uklad
        // A layout left over from before an edit would give cursor rects for the wrong text, so a
        // length mismatch yields null and callers bail out.
        return if (u == null ||
            u.layoutInput.text.text.length != Pole.wartosc.text.length) null else u
    }

    fun ustaw(a: Int, b: Int) {
        val n = Pole.wartosc.text.length
        // Both ends are clamped separately and their order is kept: (-2, 50) on a 10-character
        // text becomes (0, 10), and a reversed selection stays reversed.
        Pole.zmiana(Pole.wartosc.copy(selection = TextRange(a.coerceIn(0, n), b.coerceIn(0, n))))
    }

    fun pokazMenu() {
        val u = uklad() ?: return
        val t = Pole.wartosc
        val od = t.selection.min
        val do_ = t.selection.max
        // Prostokat obejmujacy oba konce zaznaczenia, przesuniety do ukladu ekranu
        val lewy = u.getCursorRect(od)
        val prawy = u.getCursorRect(do_)
        val pro = Rect(
            min(lewy.left, prawy.left), lewy.top,
            max(lewy.right, prawy.right), prawy.bottom,
        ).translate(korzen)
        // Second flag means a non-empty selection; third means the text is non-empty and not
        // already fully selected, e.g. 0..3 on "abc" gives false.
        MenuZazn.pokaz(pro, od != do_, t.text.isNotEmpty() && (od != 0 || do_ != t.text.length))
    }
}
