/*
 * Maps sender timestamps onto the local clock by tracking an offset between the two clocks. Each
 * call adds one sample of the signed 32-bit difference to a window of at most OKNO samples. The
 * first sample sets the offset outright. Later ones let the offset creep toward the window
 * minimum, the least-delayed arrival, only once the gap passes LUZ_MS.
 */
package pl.fendavia.lacze

import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Przelicza znaczniki czasu nadawcy na czas naszego zegara.
 *
 * Przesunięcie między zegarami szacuje minimum różnic (odebrano − czas) z ostatnich
 * [OKNO] próbek. Gdy minimum odjedzie od przesunięcia o więcej niż [LUZ_MS],
 * przesunięcie jest doganiane krokami po najwyżej [KROK_MS].
 */
class RytmKlatek {
  /** Ostatnie różnice (odebrano − czas), liczone jako 32-bitowe ze znakiem. */
  private val probki = ArrayDeque<Long>()
  private var przes = 0.0
  private var poprawia = false

  /**
   * Zwraca moment na naszym zegarze, w którym należy pokazać klatkę.
   *
   * @param czas znacznik czasu nadawcy (32-bitowy, zawija się)
   * @param odebrano moment odbioru na naszym zegarze
   * @param zapas opóźnienie dodawane do wyniku
   */
  fun naKiedy(czas: Long, odebrano: Long, zapas: Long): Double {
    // The difference is taken modulo 2^32 and made signed, so a sender wrap still gives a small
    // value: odebrano 5 with czas 0xFFFFFFFE gives 7.
    var wzgl = (odebrano - czas) and 0xffffffffL
    if (wzgl >= 0x80000000L) wzgl -= 0x100000000L
    // Skok o więcej niż 2 s zaczyna pomiar od nowa.
    if (probki.isNotEmpty() && abs(wzgl - przes) > 2000.0) probki.clear()
    val pierwsza = probki.isEmpty()
    probki.addLast(wzgl)
    if (probki.size > OKNO) probki.removeFirst()
    // How far the window minimum lies from the current offset; a positive value means the offset
    // must grow.
    val oferta = probki.min().toDouble() - przes
    when {
      pierwsza -> {
        przes = wzgl.toDouble()
        poprawia = false
      }
      abs(oferta) > LUZ_MS -> poprawia = true
    }
    if (poprawia) {
      // The offset moves by at most 0.2 ms per call, so a steady gap of 30 takes about 150 frames
      // to close. Correction stops once the gap fits within one step.
      przes += oferta.coerceIn(-KROK_MS, KROK_MS)
      if (abs(oferta) <= KROK_MS) poprawia = false
    }
    // Since odebrano − wzgl recovers the sender time without wrap, the result is that time plus
    // the offset plus the margin.
    return odebrano - wzgl + przes + zapas
}

  companion object {
    const val LUZ_MS = 20.0
    const val KROK_MS = 0.2
    const val OKNO = 600
  }
}
