/*
 * The data of one Power screen: a named list of elements, each placed on the grid by its top-left
 * cell (x, y) and its size in cells (w, h). Power checks and (de)serialises these, and PowerEdycja
 * edits them through copy.
 */
package pl.fendavia.lacze

/**
 * Element ekranu Power: [typ] (Power.BTN, MIDI, PAD, GALKA), miejsce w siatce, [slot] przycisku
 * i [cel] MIDI albo gałki.
 */
data class PowerElem(
    val typ: String, val x: Int, val y: Int, val w: Int, val h: Int,
    val slot: Slot? = null, val cel: String? = null,
)

/** Ekran Power: [nazwa] i jego [elementy]. */
data class PowerUklad(val nazwa: String, val elementy: List<PowerElem>) {
    /** Liczba zajętych rzędów: dolna krawędź najniższego elementu, 0 dla pustego układu. */
    val rzedy: Int get() = elementy.maxOfOrNull { it.y + it.h } ?: 0
}
