package pl.fendavia.lacze

/**
 * Zmiana wyjscia: nazwa nowego wyjscia i jego glosnosc, jesli znana.
 */
data class ZmianaWyjscia(val nazwa: String, val glosnosc: Int?)
