package pl.fendavia.lacze

/**
 * Scena: [id] (wzór [Sceny.ID_OK]), [nazwa], [pozycje] z listy „Otwórz” do otwarcia po kolei
 * i [suwaki] (gałka z [Power.GALKI] → 0..100) ustawiane od razu.
 */
data class Scena(
    val id: String,
    val nazwa: String,
    val pozycje: List<String>,
    val suwaki: Map<String, Int> = emptyMap(),
) {
    companion object {
        /** Ikona zastępcza miniatury (pióro), gdy obrazka nie ma. */
        const val PIOR_miniatura = "pior-miniatura"
    }
}
