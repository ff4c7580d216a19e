/*
 * Holds an immutable snapshot as a data class whose nested Zamek, Oddzial, Kolejka and Koniec data
 * classes are compared by value, so equal field values mean equal snapshots.
 */
package pl.fendavia.lacze

/**
 * Only kursorX and kursorY have defaults, so every other field must be given, and koniec may be
 * null.
 */
data class BitwaStan(
    val gracz: Int,
    val zloto: Int,
    val zostalo: Int,
    val limit: Int,
    val pauza: Boolean,
    val kursorX: Double = 10.0,
    val kursorY: Double = 5.5,
    val zamek: Zamek,
    val oddzialy: List<Oddzial>,
    val kolejka: List<Kolejka>,
    val ceny: Map<String, Int>,
    val koniec: Koniec?
) {
    /**
     * rozbudowaS is the one nullable field here.
     */
    data class Zamek(val poziom: Int, val procent: Int, val brama: String, val rozbudowaS: Double?)
    data class Oddzial(
        val nr: Int, val rodzaj: String, val wybrany: Boolean, val stan: String,
        val wZamku: Boolean, val hp: Double, val poziom: Int, val ludzie: Int,
        val ludzieMax: Int, val dowodca: Boolean, val cenaUlepszenia: Int
    )

    data class Kolejka(val co: String, val rodzaj: String, val ludzie: Int, val postep: Double)
    data class Koniec(val zwyciezca: Int, val powod: String, val czasS: Int)
}
