package pl.fendavia.lacze

/**
 * Stan maszyny odczytany ze ścieżki /api/zasoby.
 * `temp` bywa null.
 */
data class Zasoby(
    val cpu: Int,
    val ram: Int,
    val dysk: Int?,          // procent zajętości dysku
    val siecDol: Double?,    // MB/s pobierania
    val siecGora: Double?,   // MB/s wysyłania
    val temp: Int?           // °C
)
