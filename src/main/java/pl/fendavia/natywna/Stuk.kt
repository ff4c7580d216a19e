package pl.fendavia.natywna

import androidx.compose.ui.geometry.Offset

// Pojedyncze stuknięcie: punkt, czas i czy był ruch.
internal class Stuk(val od: Offset, val ms: Long, var ruch: Boolean = false)
