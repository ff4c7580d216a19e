/*
 * Commands each paired with a fixed key string.
 */
package pl.fendavia.natywna

enum class Polecenie(val klawisz: String) {
 CISZEJ("voldown"),
 GLOSNIEJ("volup"),
 POPRZEDNI("prev"),
 PAUZA("playpause"),
 NASTEPNY("next");

 companion object {
  /**
   * Exact, case-sensitive match on the constant name, not the key; null if none matches.
   */
  fun z(nazwa: String) = entries.firstOrNull { it.name == nazwa }
 }
}
