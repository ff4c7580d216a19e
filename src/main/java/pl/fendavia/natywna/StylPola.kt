/*
 * Keeps per-character B/I/U flags and insertion timestamps aligned with a text field's value, and
 * draws them through a visual transformation. dopasuj must see every new value first. It compares
 * the new text with the last synced copy, carries flags and times over for the unchanged prefix
 * and suffix, and stamps the inserted middle with aktywne. przelacz edits flags on the selection
 * or toggles aktywne. widok reads the same arrays to build spans, so it styles text only while its
 * input equals the synced text.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration

/**
 * Formatowanie liter w polu: flagi B/I/U trzymane dla kazdego znaku obok tekstu
 * oraz animacja nowo wpisanych znakow.
 */
object StylPola {
    /**
     * Bit flags combined with or, so a value of 5 means bold and underlined.
     */
    const val B = 1
    const val I = 2
    const val U = 4
    private const val ZNAKI = "ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄ0123456789"
    private var tekst = ""                  // ostatnio zsynchronizowany tekst
    private var flagi = IntArray(0)         // flagi formatu na znak
    /**
     * Collapsed cursor position from the previous dopasuj call, or -1 after a range selection; it
     * is used to notice cursor jumps.
     */
    private var kursor = -1
    /** flagi narzucane NOWO PISANEMU tekstowi */
    var aktywne by mutableStateOf(0)
    /** zwiekszana przy zmianie samych flag (bez zmiany tekstu), wymusza przebudowe widoku */
    var wersja by mutableStateOf(0)
    /** znacznik czasu osiadania kazdego znaku (animacja wpisywania) */
    private var czasy = LongArray(0)
    var klatka by mutableStateOf(0)

    /** czas animacji litery w ms dla wybranego efektu; 0 = bez animacji */
    private fun ms(): Long = when (Opcje.animLiter) {
        "matrix" -> 150L
        "mgla" -> 220L
        "spad" -> 180L
        "blask" -> 450L
        "maszyna" -> 120L
        else -> 0L
    }

    /** czy ktorys znak jest jeszcze w trakcie animacji */
    fun animuje(): Boolean {
        val now = SystemClock.uptimeMillis()
        val win = ms()
        // True while at least one character was stamped less than the effect's window ago, and
        // always false for a 0 ms effect. Characters from long inserts carry time 0, so they fall
        // outside the window.
        return win > 0L && czasy.any { now - it < win }
    }

    /** synchronizuje flagi z nowa wartoscia pola. */
    fun dopasuj(v: TextFieldValue) {
        val t = v.text
        // Only a collapsed selection gives a cursor position; a range gives -1, which skips the
        // cursor-jump branch below.
        val kU = if (v.selection.collapsed) v.selection.end else -1
        if (t != tekst) {
            // prefiks/sufiks = co zostalo; srodek = nowo wpisany tekst z flagami aktywne.
            var i = 0; val maxI = minOf(tekst.length, t.length)
            // Finds the common prefix length i, then the common suffix length j, capped at maxI -
            // i so the two never overlap. Example: old abc and new abXc give i = 2 and j = 1, so
            // only X at index 2 is new.
            while (i < maxI && tekst[i] == t[i]) i++
            var j = 0
            while (j < maxI - i && tekst[tekst.length - 1 - j] == t[t.length - 1 - j]) j++
            val nf = IntArray(t.length)
            for (k in 0 until i) nf[k] = flagi[k]
            val srodEnd = t.length - j
            // animowany jest tylko krotki wpis (1..40 znakow); dluzsze wklejenie nie
            val wpisLen = t.length - j - i
            // A middle of 1 to 40 characters gets the current time. Deletions (length 0) and
            // longer inserts get 0, so they do not animate.
            val ac = if (wpisLen in 1..40) SystemClock.uptimeMillis() else 0L
            val nc = LongArray(t.length)
            for (k in 0 until i) nc[k] = czasy[k]
            for (k in i until srodEnd) { nf[k] = aktywne; nc[k] = ac }
            // Suffix flags and times come from the end of the old arrays, so text after the edit
            // keeps its format as it shifts. Going from abc to ac, c moves from index 2 to 1 with
            // its flags.
            for (k in 0 until j) nf[t.length - 1 - k] = flagi[tekst.length - 1 - k]
            for (k in 0 until j) nc[t.length - 1 - k] = czasy[tekst.length - 1 - k]
            flagi = nf
            czasy = nc
            tekst = t
            // Clearing the field also drops the flags set for new text.
            if (t.isEmpty() && aktywne != 0) aktywne = 0
        } else if (kU >= 0 && kU != kursor) {
            // kursor przeskoczyl: aktywne = flagi znaku przed kursorem (albo 0)
            val f = if (kU in 1..flagi.size) flagi[kU - 1] else 0
            // After a jump, new typing continues the format of the character left of the cursor.
            // At position 0, or past the end of the flags, it falls back to no format.
            if (f != aktywne) aktywne = f
        }
        kursor = kU
    }

    /** Przelacza flage na zaznaczeniu; bez zaznaczenia tylko nowy tekst. */
    fun przelacz(f: Int) {
        val sel = Pole.wartosc
        // Ranges are edited only when the field text matches the synced copy, since otherwise the
        // indices could point at other characters; the bounds are clamped to the flags array.
        if (!sel.selection.collapsed && sel.text == tekst) {
            val lo = sel.selection.min.coerceIn(0, flagi.size)
            val hi = sel.selection.max.coerceIn(0, flagi.size)
            // If every selected character already has the flag, it is cleared; otherwise it is set
            // on all of them. A range clamped to empty changes nothing.
            val wszystko = (lo until hi).all { (flagi[it] and f) != 0 }
            for (k in lo until hi) flagi[k] = if (wszystko) flagi[k] and f.inv() else flagi[k] or f
            // The array is changed in place and the text stays the same, so the bump in wersja is
            // what signals the change.
            wersja++
        } else {
            aktywne = aktywne xor f
        }
    }

    /**
     * Reads the clock each time the transformation runs, so redraws during an animation show later
     * frames.
     */
    fun widok() = VisualTransformation { t ->
        val id = OffsetMapping.Identity
        val now = SystemClock.uptimeMillis()
        val animLiter = Opcje.animLiter
        val win = ms()
        // czy ktorys znak tego tekstu jeszcze sie animuje
        val animuje = win > 0L && t.text == tekst && czasy.any { now - it < win }
        // Text not yet synced by dopasuj, or synced text with no flags and no running animation,
        // is shown unchanged.
        if (t.text != tekst || (!animuje && flagi.all { it == 0 })) TransformedText(t, id)
        else {
            val txt = t.text.toCharArray()
            // Matrix podmienia znaki po wpisaniu; pozostale efekty tylko dodaja spany.
            if (animuje && animLiter == "matrix") for (i in txt.indices)
                if (now - czasy[i] < win && !txt[i].isWhitespace() && !txt[i].isSurrogate())
                    // Characters inside the window are swapped one for one for entries of ZNAKI,
                    // chosen by time in 40 ms steps and by position. Length is preserved, so the
                    // identity offset mapping stays valid; whitespace and surrogate halves are
                    // left alone.
                    txt[i] = ZNAKI[((now / 40 + i * 7) % ZNAKI.length).toInt()]
            val b = AnnotatedString.Builder(String(txt))
            // animowane znaki: styl zalezny od efektu i postepu p animacji.
            if (animuje) for (i in czasy.indices) {
                val dt = now - czasy[i]
                if (dt < win) {
                    // p is progress from 0 to 1 and q is its remainder. With blask (450 ms), a
                    // character typed 90 ms ago has p = 0.2 and q = 0.8, so its glow alpha is 0.8.
                    val p = (dt.toFloat() / win).coerceIn(0f, 1f); val q = 1f - p
                    val st = when (animLiter) {
                        "matrix" -> SpanStyle(color = Kawa.akcent)
                        "mgla" -> SpanStyle(color = Kawa.tekst.copy(alpha = 0.15f + 0.85f * p))
                        "spad" -> SpanStyle(color = Kawa.tekst.copy(alpha = 0.35f + 0.65f * p),
                                            baselineShift = BaselineShift(0.7f * q))
                        "blask" -> SpanStyle(color = lerp(Kawa.akcent, Kawa.tekst, p),
                                             shadow = Shadow(Kawa.akcent.copy(alpha = q), blurRadius = 14f))
                        "maszyna" -> SpanStyle(baselineShift = BaselineShift(-0.16f * q),
                                               background = Kawa.tekst.copy(alpha = 0.22f * q))
                        else -> SpanStyle(color = Kawa.tekst.copy(alpha = 0.35f + 0.65f * p),
                                          baselineShift = BaselineShift(0.7f * q))
                    }
                    b.addStyle(st, i, i + 1)
                }
            }
            // ciagi znakow o tych samych flagach dostaja jeden span formatu.
            var i = 0
            // Runs of equal flags become one span. Flags 1,1,0,3 give bold over [0,2) and bold
            // italic over [3,4), and the 0 run gets no span.
            while (i < flagi.size) {
                val f = flagi[i]; var j = i
                while (j < flagi.size && flagi[j] == f) j++
                if (f != 0) b.addStyle(
                    SpanStyle(
                        fontWeight = if (f and B != 0) FontWeight.Bold else null,
                        fontStyle = if (f and I != 0) FontStyle.Italic else null,
                        textDecoration = if (f and U != 0) TextDecoration.Underline else null
                    ), i, j
                )
                i = j
            }
            // The result keeps the identity mapping because the text length is unchanged.
            TransformedText(b.toAnnotatedString(), id)
        }
    }
}
