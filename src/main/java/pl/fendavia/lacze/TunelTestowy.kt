package pl.fendavia.lacze

/**
 * Ustawienia testowego tunelu: adres, punkt połączenia i opcjonalny
 * odbiornik.
 */
class TunelTestowy(
    val adres: String,
    val polaczZ: String,
    val odbiornik: String? = null,
)
