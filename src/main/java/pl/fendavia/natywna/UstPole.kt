/*
 * Routes typed text to whichever settings field is active. wlacz stores the field's id, its write
 * and delete callbacks, and its digit and dot flags. tekst and skasuj forward only while a field
 * is active, and zamknij drops both callbacks. cel adapts this to KlawCel.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Kieruje wpisywany tekst do aktywnego pola w ustawieniach.
object UstPole {
    /**
     * Null means no field is active. It changes only through wlacz and zamknij.
     */
    var aktywne: String? by mutableStateOf<String?>(null); private set
    var cyfry by mutableStateOf(false); private set
    var kropka by mutableStateOf(false); private set

    /**
     * The defaults do nothing, and zamknij restores them so a closed field's callbacks are no
     * longer reachable.
     */
    private var pisz: (String) -> Unit = {}
    private var kasuj: () -> Unit = {}

    fun wlacz(id: String, cyfry: Boolean, kropka: Boolean = false,
              pisz: (String) -> Unit, kasuj: () -> Unit) {
        this.pisz = pisz
        this.kasuj = kasuj
        this.cyfry = cyfry
        this.kropka = kropka
        // A second wlacz simply replaces the previous field without a zamknij.
        aktywne = id
    }

    fun zamknij() { aktywne = null; pisz = {}; kasuj = {} }

    fun tekst(t: String) { if (aktywne != null) pisz(t) }
    fun skasuj() { if (aktywne != null) kasuj() }

    // Cel klawiatury: tekst idzie do aktywnego pola,
    // backspace kasuje, enter konczy wpisywanie.
    val cel: KlawCel = object : KlawCel {
        override fun tekst(t: String) = UstPole.tekst(t)
        override fun klawisze(k: List<String>) {
            when {
                // Only single-key lists match, so a combination such as shift plus enter is
                // ignored.
                k == listOf("backspace") -> UstPole.skasuj()
                k == listOf("enter") -> UstPole.zamknij()
            }
        }
        // Hiding the keyboard ends input the same way enter does.
        override fun schowaj() = UstPole.zamknij()
    }
}
