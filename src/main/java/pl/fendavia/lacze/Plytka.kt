package pl.fendavia.lacze

/**
 * Dane jednego kafelka. [napis], [napis2] i [sp] to teksty kafelka, [k] to jego lista
 * napisow, [rep] opcjonalna para liczb, [tog] znacznik przelacznika, a [waga] jego
 * wzgledny rozmiar (domyslnie 1).
 */
class Plytka(
    val napis: String,
    val k: List<String>,
    val rep: Pair<Int, Int>? = null,
    val tog: Boolean = false,
    val waga: Float = 1f,
    val napis2: String? = null,
    val sp: String? = null,
)
