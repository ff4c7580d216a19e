package pl.fendavia.lacze

/** Wczytane ustawienia: wartości, układ, wyłączone zakładki i rząd
 *  klawiszy. */
class StanUstawien(
    val ust: Map<String, Any?>,
    val uklad: Uklad,
    val zakladkiWyl: Set<String>,
    val klawRzad: List<String>,
)
