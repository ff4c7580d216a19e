/*
 * Describes one screen slot; a special widget is recognised by a marker as the first or only key,
 * and that choice sets its grid size. The id and names come from the keys unless a label is given.
 */
package pl.fendavia.lacze

/**
 * Jeden slot ekranu — lista klawiszy (w [id] łączone przez `+`) i opcjonalna etykieta.
 */
data class Slot(val k: List<String>, val l: String? = null) {
    val suwak get() = k.firstOrNull() == "@suwak"
    val pogoda get() = k.singleOrNull() == "@pogoda"
    val odtwarzacz get() = k.firstOrNull() == "@odtwarzacz"
    val pusc get() = k.singleOrNull() == "@pusc"
    val szeroki get() = suwak || pogoda || odtwarzacz || pusc
    /** Szerokość: 3 kolumny dla szerokich slotów poza @pusc, 1 dla pozostałych. */
    val szerokosc get() = if (pusc) 1 else if (szeroki) 3 else 1
    /** Wysokość: 2 rzędy dla @odtwarzacz z rozmiarem "duzy", 1 dla pozostałych. */
    val wysokosc get() = if (odtwarzacz && k.getOrNull(1) == "duzy") 2 else 1
    /**
     * Example: keys ["ctrl","c"] give the id "ctrl+c".
     */
    val id get() = k.joinToString("+")
    val nazwa get() = l ?: Klawisze.nazwa(this)
    val pelnaNazwa get() = l ?: Klawisze.pelnaNazwa(this)
}
