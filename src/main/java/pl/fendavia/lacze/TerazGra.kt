package pl.fendavia.lacze

/**
 * Stan tego, co teraz gra.
 */
data class TerazGra(
    val jest: Boolean,
    val gra: Boolean = false,
    val serwis: String = "inne",
    val tytul: String = "",
    val wykonawca: String = "",
    val program: String = "",
    val poz: Int? = null,
    val dl: Int? = null,
    val graja: List<String> = emptyList(),
)
