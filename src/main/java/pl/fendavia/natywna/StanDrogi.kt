package pl.fendavia.natywna

// Możliwe stany drogi.
internal enum class StanDrogi { DZIALA, GOTOWA, WLACZ, NA_KOMPUTERZE, NIE_WIEM }
