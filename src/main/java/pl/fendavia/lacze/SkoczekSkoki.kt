package pl.fendavia.lacze

/** Skoczek: imię i kolor. */
data class SkoczekSkoki(
    val imie: String,
    val kolor: Int,
)
