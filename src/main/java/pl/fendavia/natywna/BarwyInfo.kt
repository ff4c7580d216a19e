package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/** Barwy okna Info. */
internal class BarwyInfo(
    val karta: Color,
    val mocna: Color,
    val linia: Color,
    val liniaM: Color,
    val tekst: Color,
    val cichy: Color,
    val akcent: Color,
    val naAkc: Color,
)
