package pl.fendavia.lacze

/** Migawka stanu gry przysyłana przez desktop. */
data class DeskStan(
    val zycie: Int,
    val monety: Int,
    val fala: Int,
    val fal: Int,
    val zaS: Int,
    val mozeFala: Boolean,
    val falaTrwa: Boolean,
    val pauza: Boolean,
    val szybkosc: Int,
    val cicho: Boolean,
    val gra: Boolean,
    val wynik: String,
    val mapa: String,
    val pole: Int,
    val napis: String,
    val podpowiedz: String,

    /** Potwierdzenie ostatniego polecenia: jego id i czy się udało. */
    val ackId: Int,
    val ackOk: Boolean,
)
