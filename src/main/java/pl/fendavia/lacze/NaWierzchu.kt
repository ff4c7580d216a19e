/*
 * Holds one window's handle, name, optional id and colour, flags, linked windows, screen index and
 * max flag.
 */
package pl.fendavia.lacze

data class NaWierzchu(
    val okno: Long,
    val nazwa: String,
    val id: String?,
    val kolor: Int?,
    val karty: Boolean,
    /** Okna powiązane z [okno]. Puste = samo [okno]. */
    val razem: List<OtwOkno> = emptyList(),
    /** Ekran okna; domyślnie 0. */
    val ekran: Int = 0,
    val max: Boolean = false,
)
