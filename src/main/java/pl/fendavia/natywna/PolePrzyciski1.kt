/*
 * Holds three Float values fixed at construction and exposes them as a Function1, so each
 * Uklad.Miejsce yields a Rect from pole.
 */
package pl.fendavia.natywna

import androidx.compose.ui.geometry.Rect
import pl.fendavia.lacze.Uklad

/** Odwołanie do pole(jedn, g, h, miejsce) jako funkcja jednego argumentu. */
internal class PolePrzyciski(
  val jedn: Float,
  val g: Float,
  val h: Float,
) : Function1< Uklad.Miejsce, Rect>
{

  override
  /**
   * Every call passes the same stored jedn, g and h, in that order.
   */
  fun invoke( miejsce: Uklad.Miejsce ): Rect =
    pole( jedn, g, h, miejsce )

}
