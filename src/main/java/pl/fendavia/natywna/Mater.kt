package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/** Parametry materiału: barwy, gradienty i efekty powierzchni. */
data class Mater(
    val obud: List<Pair<Float, Color>>,
    val wBok: Boolean,
    val podklad: Color?, val ramka: Color, val akcent: Color,
    val kaps: List<Pair<Float,Color>>,
    val skos: Boolean, val naAkc: Color, val ikona: Color,
    val ziarno: Float, val poswiata: Float,
    val faktura: String, val wglebienie: Float, val rant: Float, val blik: Boolean,
    val kapsRamka: Color?,
    val obrys: Boolean,           // true = aktywna barwa to akcent; false = naAkc
    val cien: Boolean,
    val d: Float,
    val blask: Color = Color.White,
    val mrok: Color = Color.Black,
) {
    /** Barwa aktywna: akcent przy obrysie, w przeciwnym razie naAkc. */
    val aktywna: Color get() = if (obrys) akcent else naAkc

    /** Wersja gładka: jeden (środkowy) kolor obudowy, bez ziarna, faktury, wgłębienia i połysku. */
    fun gladki(): Mater = copy(
        obud = listOf(0f to obud[obud.size / 2].second), wBok = false,
        ziarno = 0f, faktura = "brak", wglebienie = 0f, blik = false,
    )
}
