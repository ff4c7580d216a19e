package pl.fendavia.lacze

/** Makro: identyfikator, nazwa, ikona i lista kroków. */
data class Makro(val id: String, val nazwa: String, val ikona: String, val kroki: List<Krok>)
