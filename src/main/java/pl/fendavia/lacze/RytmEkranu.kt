/*
 * Picks frame presentation moments aligned to a display refresh grid of sync + n·okres. oddaj
 * remembers its last target and chosen node, so successive frames stay on one phase instead of
 * jumping between neighbouring nodes. All arguments must use the same clock and unit.
 */
package pl.fendavia.lacze

import kotlin.math.abs

/**
 * Dopasowuje momenty oddania klatek do siatki odświeżania ekranu.
 */
class RytmEkranu {
  private var ostCel = 0L

  /** Ostatnio wybrany moment na siatce odświeżania. */
  private var ostSync = 0L

  private fun siatka(sync: Long, okres: Long, cel: Long) =
      sync + Math.round((cel - sync).toDouble() / okres) * okres

  /**
   * Dla [cel] wybiera moment na siatce [sync] + n·[okres]. Dopóki się da, trzyma
   * się fazy poprzedniego wyboru; gdy ta odjedzie od celu o więcej niż 3/4 okresu
   * (albo wyboru jeszcze nie było), bierze węzeł siatki najbliższy celowi.
   * Zwraca wybrany moment pomniejszony o 0,8 okresu.
   */
  fun oddaj(cel: Long, sync: Long, okres: Long): Long {
    if (okres <= 0) return cel
    // Moves the previous choice forward by the whole periods elapsed since the previous target,
    // then snaps it to the current grid.
    val projektacja = siatka(sync, okres, ostSync + Math.round((cel - ostCel).toDouble() / okres) * okres)
    val r = if (ostSync == 0L || abs(projektacja - cel) > okres * 3 / 4) siatka(sync, okres, cel) else projektacja
    ostCel = cel
    ostSync = r
    // This uses integer arithmetic: with okres 16, the result lies 12 units before the chosen
    // node.
    return r - okres * 8 / 10
  }
}
