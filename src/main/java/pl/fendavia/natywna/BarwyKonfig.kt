package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/** Barwy okna konfiguracji: kolory motywu do rysunków; obrys telefonu jest mocniejszą linią. */
class BarwyKonfig(
    val ekran: Color,
    val obrys: Color,
    val wyspa: Color,
    val znaczek: Color,
    val karta: Color,
    val guzik: Color,
    val linia: Color,
    val akcent: Color,
    val tekst: Color,
)
