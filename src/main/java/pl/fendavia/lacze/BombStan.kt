package pl.fendavia.lacze

/**
 * Stan gry BoberBomba odczytany z ramki komputera.
 */
data class BombStan(
    val faza: String,
    val zw: Int,
    val serca: Int,
    val bomby: Int,
    val zasieg: Int,
    val szyb: Int,
    val kask: Boolean,
    val but: Boolean,
    val jajko: Int,
    val gw: Int,
    val runda: Int,
    val czas: Int,
    val miejsce: Int,
    val host: Boolean,
    val dzwiek: Boolean,
    val gotowy: Boolean,
)
