package pl.fendavia.lacze

/** Obecna pogoda dla jednego miasta (Open-Meteo, current + jeden dzien). */
data class Pogoda(
    val miasto: String,
    val temp: Double,
    val min: Double,
    val max: Double,
    val wiatrKmh: Double,
    val kod: Int,        // kod pogody Open-Meteo (WMO)
    val opis: String,    // np. "Burza"
    val ikona: String,   // slonce | chmura | deszcz | snieg | burza | mgla
)
