package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/**
 * Paleta i faktura stylu.
 */
class Styl(
    val id: String, val nazwa: String,
    val wyk: String, val obud: List<Pair<Float, Color>>, val ramka: Color, val akcent: Color,
    val kaps: List<Pair<Float, Color>>, val ikona: Color,
    val ziarno: Float, val poswiata: Float,
    val obudWBok: Boolean = false, val kapsSkos: Boolean = false,
    val naAkc: Color = Color.White,
    /** rodzaj faktury */
    val faktura: String = "ziarno",
    val wglebienie: Float = 0f,
    val rant: Float = 0.08f,
    val blik: Boolean = false,
    /** osobna ramka oslony kapsla */
    val kapsRamka: Color? = null
)
