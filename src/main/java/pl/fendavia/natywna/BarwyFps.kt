package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

/** Barwy wskaźnika FPS; `obwodka` może być nieustawiona. */
class BarwyFps(
    val tlo: Color,
    val tekst: Color,
    val akcent: Color,
    val naAkcencie: Color,
    val obwodka: Color?,
)
