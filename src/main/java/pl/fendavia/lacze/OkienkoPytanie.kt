package pl.fendavia.lacze

/** Okienko z pytaniem: numer, nazwa programu, napisy przycisków i indeks przycisku domyślnego (-1 gdy brak). */
data class OkienkoPytanie(val nr: Int, val program: String, val przyciski: List<String>, val glowny: Int)
