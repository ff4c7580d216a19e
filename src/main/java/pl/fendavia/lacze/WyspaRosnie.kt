/*
 * Level rules of the growing island card. The card rests on levels 0 (hidden), 1 (one row of
 * buttons) and 2 (all of them); the start option ("czysto", "rzad", "wszystko") names the level it
 * opens on. A pinned card keeps its level between sessions as a short text, "start:level", so a
 * level saved under another start option is not reused.
 */
package pl.fendavia.lacze

object WyspaRosnie {
  /** Poziom startowy z opcji; nieznana wartość działa jak "czysto". */
  fun poziomStartu(start: String): Int = when (start) {
    "rzad" -> 1
    "wszystko" -> 2
    else -> 0
  }

  /** Zapis poziomu razem z opcją startu, np. "rzad:2". */
  fun zapis(poziom: Int, start: String): String = start + ":" + poziom.coerceIn(0, 2)

  /**
   * Poziom przy wejściu: przypięta karta wraca do zapisanego poziomu, o ile zapisano go przy tej
   * samej opcji startu; w innym razie karta staje na poziomie startowym.
   */
  fun poziomNaWejscie(start: String, zostaje: Boolean, zapis: String): Int {
    if (!zostaje) return poziomStartu(start)
    val czesci = zapis.split(":")
    if (czesci.size != 2 || czesci[0] != start) return poziomStartu(start)
    return czesci[1].toIntOrNull()?.takeIf { it in 0..2 } ?: poziomStartu(start)
  }
}
