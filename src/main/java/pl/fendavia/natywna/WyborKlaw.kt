/*
 * Feeds keyboard input into the text held in q through KlawCel. Enter and schowaj both call
 * schowajKlaw.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState

/** Cel klawiatury dla pola tekstowego [q]: tekst jest dopisywany (do 30 znaków), klawisze
 *  Backspace / Ctrl+Backspace / Enter obsługiwane tutaj. */
internal class WyborKlaw(
    private val q: MutableState<String>,
    private val schowajKlaw: () -> Unit
) : KlawCel {
    override fun tekst(t: String) {
        // Text beyond 30 characters is cut off, and only the leading part is kept.
        q.value = (q.value + t).take(30)
    }

    override fun klawisze(k: List<String>) {
        when (k) {
            listOf("backspace") -> q.value = q.value.dropLast(1)
            // Drops the last word: "ab cd " becomes "ab ", while a single word becomes empty.
            listOf("ctrl", "backspace") -> q.value =
                q.value.trimEnd().substringBeforeLast(' ', "").let { if (it.isNotEmpty()) "$it " else "" }
            listOf("enter") -> schowajKlaw()
        }
    }

    override fun schowaj() = schowajKlaw()
}
