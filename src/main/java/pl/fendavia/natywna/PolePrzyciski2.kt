/*
 * Private to this file, it binds jedn, g and h once, so code needing a Function1 from
 * Uklad.Miejsce to Rect can call pole.
 */
package pl.fendavia.natywna

import androidx.compose.ui.geometry.Rect
import pl.fendavia.lacze.Uklad

/** Odwołanie do pole(jedn, g, h, miejsce) jako funkcja jednego argumentu. */
private class PolePrzyciski2(
  val jedn: Float,
  val g: Float,
  val h: Float,
) : Function1< Uklad.Miejsce, Rect>
{

  override
  /**
   * The three stored fields never change, and only the Miejsce argument varies.
   */
  fun invoke( miejsce: Uklad.Miejsce ): Rect =
    pole( jedn, g, h, miejsce )

}
