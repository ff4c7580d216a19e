package pl.fendavia.lacze

/** Jedna opcja z katalogu: klucz, aplikacja, grupa, nazwa i opcjonalna lista dozwolonych wartości. */
class Opcja(
    val klucz: String, val app: String, val grupa: String, val nazwa: String,
    val dozw: List<Any>?,
)
