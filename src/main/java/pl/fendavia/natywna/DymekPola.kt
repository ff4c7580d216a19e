/*
 * Defines the popup actions for a text field, each with a Polish label, an English label looked up
 * by id, an icon name and a handler. kolejnosc builds the display order from the saved ids,
 * dostepne narrows it to what the current selection allows, and naGore rewrites and saves that
 * order.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Akcje dymka przy polu tekstowym. Kolejnosc jest zapisywana w opcjach,
 * a [naGore] przenosi wybrana akcje na poczatek.
 */
object DymekPola {

    class Akcja(val id: String, val napisPl: String, val krotkoPl: String, val ikona: String,
                val zZaznaczeniem: Boolean, val rob: () -> Unit) {
        /**
         * Falls back to the Polish text when the id has no entry in ANG.
         */
        val napis get() = tr(napisPl, ANG[id]?.first ?: napisPl)
        val krotko get() = tr(krotkoPl, ANG[id]?.second ?: krotkoPl)
    }

    var rozwiniete by mutableStateOf(false)

    /**
     * Each pair is (full label, short label), keyed by Akcja.id.
     */
    private val ANG = mapOf(
        "wklej" to ("Paste" to "Paste"),
        "wszystko" to ("Select all" to "All"),
        "kopiuj" to ("Copy" to "Copy"),
        "wytnij" to ("Cut" to "Cut"),
        "schowek" to ("Clipboard (history)" to "Clipboard"),
        "wklejKomp" to ("Paste from computer" to "From comp."),
    )

    val WSZYSTKIE = listOf(
        Akcja("wklej", "Wklej", "Wklej", "clipboard", false) { MenuZazn.hide(); Pole.wklejZTelefonu() },
        Akcja("wszystko", "Zaznacz wszystko", "Wszystko", "maximize", false) { Pole.zaznaczWszystko(); ZaznPola.pokazMenu() },
        Akcja("kopiuj", "Kopiuj", "Kopiuj", "copy", true) { Pole.kopiujZaznaczone(); MenuZazn.hide() },
        Akcja("wytnij", "Wytnij", "Wytnij", "scissors", true) { MenuZazn.hide(); Pole.wytnijZaznaczone() },
        Akcja("schowek", "Schowek (historia)", "Schowek", "clock", false) { MenuZazn.hide(); HistoriaStan.okno = true },
        Akcja("wklejKomp", "Wklej z komputera", "Z komp.", "monitor", false) {
            // Ctrl+V idzie do komputera, potem pole zaczyna od nowa.
            MenuZazn.hide(); AutoKor.reset(); Sterowanie.keys(listOf("ctrl", "v")); Pole.odNowa()
        },
    )

    fun kolejnosc(): List<Akcja> {
        val ord = Opcje.dymekKolej
        // Saved ids with no matching action are dropped and repeats removed, so a saved list of
        // kopiuj, xyz, kopiuj yields just kopiuj, and the other five actions follow in declaration
        // order.
        val poOrder = ord.mapNotNull { id -> WSZYSTKIE.find { it.id == id } }.distinct()
        return poOrder + WSZYSTKIE.filter { it !in poOrder }
    }

    /** To co da sie teraz zrobic: akcje na zaznaczeniu tylko przy zaznaczeniu, "wszystko" tylko gdy dozwolone. */
    fun dostepne(): List<Akcja> = kolejnosc().filter { a ->
        when {
            // Actions flagged zZaznaczeniem are hidden while nothing is selected.
            a.zZaznaczeniem && !MenuZazn.zZaznaczeniem -> false
            a.id == "wszystko" && !MenuZazn.zWszystko -> false
            else -> true
        }
    }

    /** Przenosi akcje na poczatek kolejnosci, zapisuje ja i pokazuje komunikat. */
    fun naGore(a: Akcja) {
        // With the default order, moving wytnij gives wytnij, wklej, wszystko, kopiuj, schowek,
        // wklejKomp.
        val nowe = listOf(a.id) + kolejnosc().map { it.id }.filter { it != a.id }
        Opcje.dymekKolej = nowe
        // The order is saved as ids joined by "|".
        Opcje.zapisz("dymekKolej", nowe.joinToString("|"))
        Sterowanie.pokaz(tr("„${a.napisPl}” jest teraz pierwsze", "“${a.napis}” is now first"))
    }
}
