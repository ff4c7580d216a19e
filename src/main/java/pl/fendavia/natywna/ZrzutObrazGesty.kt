/*
 * Turns one pointer gesture over the screenshot into either a pinch zoom of the view, written to
 * z, tx and ty, or an edit of the selection frame in ZrzutStan. The frame and its corners are read
 * once at touch-down. One-finger moves then update the frame and call ramkaNaKomputer(). A second
 * finger switches to pinch mode until every finger lifts.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.ZrzutTekst

/** Gesty nad obrazem: szczypanie powiększa i przesuwa widok, przeciągnięcie
 *  rogu zmienia ramkę, przeciągnięcie wewnątrz ramki ją przesuwa, a poza nią
 *  rysuje nową. Samo dotknięcie poza ramką przywraca cały obraz. */
internal class ZrzutObrazGesty(
  private val zasieg: Float,
  private val density: Density,
  private val obraz: ImageBitmap,
  private val pole: MutableState<IntSize>,
  private val tx: MutableFloatState,
  private val z: MutableFloatState,
  private val ty: MutableFloatState,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
  val down = awaitFirstDown()
  down.consume()
  val geo = obrazZRamkaBiezacy(obraz, pole, tx, z, ty)
  val ramka = ZrzutStan.ramka
  val rogi = if (ramka != null) ZrzutTekst.rogi(ramka, geo) else null
  val uchwyt = rogi?.let {
    ZrzutTekst.uchwyt(down.position.x, down.position.y, it, zasieg)
  } ?: -1
  // The frame is dragged only when a kawalek exists and the touch lands inside rogi. Indices 0 and
  // 2 bound x; 1 and 3 bound y.
  val wRamce = ramka != null && rogi != null && ZrzutStan.kawalek() != null &&
    down.position.x >= rogi[0] && down.position.x <= rogi[2] &&
    down.position.y >= rogi[1] && down.position.y <= rogi[3]
  var prev = androidx.compose.ui.geometry.Offset.Zero
  var prevDist = 0f
  var dual = false
  var wyszlo = false
  while (true) {
    val event = awaitPointerEvent()
    val virtual = event.changes.filter { it.pressed }
    if (virtual.size >= 2 || dual) {
      event.changes.forEach { it.consume() }
      if (virtual.size >= 2) {
        val punkty = virtual[0].position.let { a ->
          val b = virtual[1].position
          val mx = (a.x + b.x) / 2f
          val my = (a.y + b.y) / 2f
          Pair(androidx.compose.ui.geometry.Offset(mx, my), (a - b).getDistance())
        }
        val srodek = punkty.first
        val rozstaw = punkty.second
        if (!dual) {
          dual = true
          prev = srodek
          prevDist = rozstaw
          // The first two-finger event only records the midpoint and spread. It also restores the
          // frame read at touch-down, undoing any one-finger edit made before the second finger
          // landed.
          ZrzutStan.ramka = ramka
          continue
        }
        val baza = obrazZRamkaBaza(obraz, pole)
        // Zoom scales by the change in finger spread, clamped to 1..6. For example, z=2 with a
        // spread growing from 100 to 150 px gives nz=3 and k=1.5.
        val nz = (z.floatValue * (if (prevDist > 0) rozstaw / prevDist else 1f)).coerceIn(1f, 6f)
        val k = nz / z.floatValue
        // The image origin is rescaled about the finger midpoint, so the point under the fingers
        // stays put. It is then shifted by how far the midpoint moved.
        var nx = srodek.x - (srodek.x - (tx.floatValue + baza[0] * z.floatValue)) * k
        var ny = srodek.y - (srodek.y - (ty.floatValue + baza[1] * z.floatValue)) * k
        nx += srodek.x - prev.x
        ny += srodek.y - prev.y
        z.floatValue = nz
        // Przesunięcie ograniczone tak, by powiększony obraz nie odsłonił krawędzi
        tx.floatValue = if (nz <= 1f) 0f else (nx - baza[0] * nz).coerceIn((baza[2] + baza[0]) * (1 - nz), baza[0] * (1 - nz))
        ty.floatValue = if (nz <= 1f) 0f else (ny - baza[1] * nz).coerceIn((baza[3] + baza[1]) * (1 - nz), baza[1] * (1 - nz))
        prev = srodek
        prevDist = rozstaw
        continue
      }
      if (virtual.isNotEmpty()) continue
      break
    }
    val zmiana = event.changes.find { it.id == down.id } ?: break
    zmiana.consume()
    // Past a 6 dp slop the gesture counts as a drag for good. Smaller moves leave the frame
    // untouched.
    if ((zmiana.position - down.position).getDistance() > with(density) { 6.dp.toPx() }) wyszlo = true
    if (wyszlo) {
      ZrzutStan.ramka = when {
        uchwyt >= 0 && rogi != null ->
          ZrzutTekst.przesunRog(uchwyt, zmiana.position.x, zmiana.position.y, rogi, geo) ?: ramka
        // The offset is measured from the first touch against the frame read then, so repeated
        // events don't accumulate.
        wRamce && ramka != null -> przesunRamke(ramka, zmiana.position - down.position, geo)
        else -> ZrzutTekst.ramkaZPalca(
          down.position.x, down.position.y,
          zmiana.position.x, zmiana.position.y, geo,
        )
      }
      ZrzutStan.ramkaNaKomputer()
    }
    if (!zmiana.pressed) break
  }
  if (!dual) {
    // A tap that neither hits a corner nor lands inside the frame resets it to CALOSC. After a
    // pinch, neither this reset nor the final ramkaNaKomputer(true) runs.
    if (!wyszlo && uchwyt < 0 && !wRamce) ZrzutStan.ramka = ZrzutStan.CALOSC
    ZrzutStan.ramkaNaKomputer(true)
  }
    }
}
