package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/** Zestaw barw; ramka domyślnie przezroczysta. */
internal data class Barwy(
    val tlo: Color,
    val tekst: Color,
    val akcent: Color,
    val ramka: Color = Color.Transparent,
)
