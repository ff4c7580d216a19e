package pl.fendavia.natywna

import pl.fendavia.lacze.OtwOkno

/** Jeden widok programu: nazwa, id, otwarte okna i numer ekranu. */
internal data class WidokProgramu(
    val nazwa: String,
    val id: String?,
    val okna: List<OtwOkno>,
    val nrEkranu: Int,
    val brak: Boolean = false
)
