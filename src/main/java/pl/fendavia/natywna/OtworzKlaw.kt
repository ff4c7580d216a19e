/*
 * Feeds the bober keyboard into the Otwórz search text held in q through KlawCel. Enter runs the
 * current result through idz, and hiding the keyboard calls schowajKlaw.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState

/** Cel klawiatury bobra na ekranie Otwórz: tekst dopisywany do zapytania (do 200 znaków),
 *  Backspace / Ctrl+Backspace kasują, Enter uruchamia wynik. */
internal class OtworzKlaw(
    private val q: MutableState<String>,
    private val idz: () -> Unit,
    private val schowajKlaw: () -> Unit,
) : KlawCel {
    override fun tekst(t: String) {
        // The same 200-character cap as the system text field.
        q.value = (q.value + t).take(200)
    }

    override fun klawisze(k: List<String>) {
        when (k) {
            listOf("backspace") -> q.value = q.value.dropLast(1)
            // Drops the last word: "ab cd " becomes "ab ", while a single word becomes empty.
            listOf("ctrl", "backspace") -> q.value =
                q.value.trimEnd().substringBeforeLast(' ', "").let { if (it.isNotEmpty()) "$it " else "" }
            listOf("enter") -> idz()
        }
    }

    override fun schowaj() = schowajKlaw()
}
