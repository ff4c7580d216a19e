package pl.fendavia.natywna

/** Uruchamia skaner; odczytany kod trafia do podanej funkcji. `null`, gdy skanera nie ma. */
object Skaner { var uruchom: (((((kod: String) -> Unit)) -> Unit)?) = null }
