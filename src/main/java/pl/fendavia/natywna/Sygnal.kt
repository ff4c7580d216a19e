package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/** Sygnal: wzor czasow, kolor i napis. */
internal class Sygnal(val wzor: LongArray, val kolor: Color, val napis: String)
