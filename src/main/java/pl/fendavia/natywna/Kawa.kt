/*
 * Holds the active theme's colours, texture name and theme pair as one global Compose state
 * object, so any composable reading a field recomposes when a new theme is applied by assigning
 * values. The na function picks a text colour for a given background by comparing it with the
 * current theme colours.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import pl.fendavia.lacze.ParyMotywow

/** Kolory aktywnego motywu — globalny stan. */
object Kawa {
    /**
     * Each field is snapshot state, so reassigning it recomposes every reader. Until a theme is
     * assigned, these initial values apply and ciemny stays false.
     */
    var tlo by mutableStateOf(Color(0xFFEFE6D8))
    var karta by mutableStateOf(Color(0xFFF8F1E6))
    var kartaMocna by mutableStateOf(Color(0xFFE0CFB6))
    var wyspa by mutableStateOf(Color(0xFF3A2616))
    var linia by mutableStateOf(Color(0xFFD6C4A8))
    var liniaMocna by mutableStateOf(Color(0xFF8C7253))
    var tekst by mutableStateOf(Color(0xFF2B1D12))
    var tekstCichy by mutableStateOf(Color(0xFF5E4A36))
    var akcent by mutableStateOf(Color(0xFF6B4423))
    // kontrastowy napis NA kolorze akcent
    var naAkcencie by mutableStateOf(Color(0xFFFFFFFF))
    var ok by mutableStateOf(Color(0xFF1B7A34))
    var blad by mutableStateOf(Color(0xFFC00012))
    var ostrzezenie by mutableStateOf(Color(0xFFA35200))
    var wyspaTekst by mutableStateOf(Color(0xFFF3E7D6))
    // kontrast NAPISÓW na rzeczach w kolorze blad/ostrzezenie/ok
    var naKolorze by mutableStateOf(Color.White)
    var ciemny by mutableStateOf(false)
    // nazwa tekstury bazowej
    var tekstura by mutableStateOf("te_anodized")
    // para motywu; domyslna = metal
    var para by mutableStateOf(ParyMotywow.para("metal"))
    var padTlo by mutableStateOf(Color(0xFFE0CFB6))
    var padZnak by mutableStateOf(Color(0xFF5E4A36))
    var padZnakSila by mutableStateOf(0f)
    var pastylka by mutableStateOf(Color(0xFFF8F1E6))
    var naPastylce by mutableStateOf(Color(0xFF2B1D12))
    var pastylkaSila by mutableStateOf(0f)
    var kartaBez by mutableStateOf(Color(0xFFF8F1E6))
    var kartaMocnaBez by mutableStateOf(Color(0xFFE0CFB6))
    var wyspaBez by mutableStateOf(Color(0xFF3A2616))

    /** Kolor z zapisu „#rrggbb” albo „#aarrggbb” (znak # można pominąć); null, gdy to nie kolor. */
    fun kolorZeHex(t: String): Color? {
        val h = t.trim().removePrefix("#")
        if (h.length != 6 && h.length != 8) return null
        val v = h.toLongOrNull(16) ?: return null
        return Color(if (h.length == 6) v or 0xFF000000L else v)
    }

    /** Kolor napisu NA danej "rzeczy w kolorze" — wg jaka to rzecz z motywu
     *  (dla nie-motywowych kolorow: biel). */
    fun na(tlo: Color) = when (tlo) {
        // Branches compare by colour value in order, so if two theme colours are equal the earlier
        // branch wins. For example, if akcent equals blad, na(blad) returns naAkcencie.
        akcent -> naAkcencie
        blad, ostrzezenie, ok -> naKolorze
        // Kawa.tlo is qualified because the parameter tlo shadows the property. Without the
        // qualifier, the branch would compare the argument with itself and always match.
        karta, kartaMocna, Kawa.tlo -> tekst  // napis na kartach i tle = tekst motywu
        else -> Color.White
    }
}
