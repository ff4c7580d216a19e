/*
 * Pointer loop over the drawing sheet. One finger feeds a stroke to RysujStan through start, dalej
 * and koniec. Two or more fingers switch to pan and zoom through RysujStan.widok. State that must
 * carry across events lives in the local vars of the endless loop: the active pointer, the
 * stroke's start time, the previous two-finger midpoint and distance, the id pair, and the
 * multi-finger flag. Every event is consumed and then followed by RysujStan.pchnij.
 */
package pl.fendavia.natywna

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import pl.fendavia.lacze.Rysunek

/**
 * Gesty nad kartką:
 *  - 1 palec : rysowanie,
 *  - 2 palce : oddalanie i przesuwanie widoku sceny (jak powiększanie zdjęcia).
 * Drugi palec przerywa trwające pociągnięcie: dość długie i dość gęste zostaje
 * zakończone, pozostałe porzucone.
 */
private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.obslugaGestow(
    kartka: Rysunek
) {
  var aktywny: PointerId? = null
  var czasPoczatku = 0L
  var poprzedniSrodek = Offset.Zero
  var poprzedniDystans = 0f
  var parId: Pair<PointerId?, PointerId?>? = null
  var wielopalcowiec = false
  while (true) {
    val zdarzenie = awaitPointerEvent()
    val wcisniete = zdarzenie.changes.filter { it.pressed }
    when {
      // dwa palce i więcej: nawigacja widokiem (przesunięcie/zoom). Trwające
      // pociągnięcie zostaje zakończone albo porzucone.
      wcisniete.size >= 2 -> {
        if (!wielopalcowiec) {
          if (aktywny != null) {
            // A cut-off stroke is kept only if it has lasted at least 350 ms and otwartaIle
            // exceeds 6. For example, a stroke 200 ms old, or one with exactly 6, goes to porzuc.
            if (wcisniete[0].uptimeMillis - czasPoczatku >= 350L && kartka.otwartaIle > 6) {
              RysujStan.koniec(kartka)
            } else {
              RysujStan.porzuc(kartka)
            }
            aktywny = null
          }
          wielopalcowiec = true
        }
        val a = wcisniete[0]
        val b = wcisniete[1]
        val srodek = (a.position + b.position) / 2f
        val dystans = (a.position - b.position).getDistance()
        // Zoom is applied only when the same two pointers were tracked last event and both
        // distances exceed 1. The first event of a pair therefore only records values, and
        // near-zero divisors are avoided. For example, distance 150 after 100 gives a factor of
        // 1.5.
        if (parId == (a.id to b.id) && poprzedniDystans > 1f && dystans > 1f) {
          RysujStan.widok(
              srodek, poprzedniSrodek, dystans / poprzedniDystans, size.width, size.height)
        }
        parId = a.id to b.id
        poprzedniSrodek = srodek
        poprzedniDystans = dystans
      }
      // gest ustał (palec zdjęty): kolejne dotknięcie to znów rysowanie
      wielopalcowiec -> {
        // Navigation mode lasts until every finger is lifted, so a finger left after a pinch never
        // starts drawing.
        if (wcisniete.isEmpty()) {
          wielopalcowiec = false
        }
        parId = null
      }
      else -> {
        for (zmiana in zdarzenie.changes) {
          when {
            // A stroke starts only on a fresh press and only while none is active; extra single
            // fingers are ignored.
            aktywny == null && zmiana.pressed && !zmiana.previousPressed -> {
              aktywny = zmiana.id
              czasPoczatku = zmiana.uptimeMillis
              val (x, y) = naKartce(zmiana.position)
              RysujStan.start(kartka, x, y, size.width, size.height)
            }
            zmiana.id == aktywny && zmiana.pressed -> {
              // Historical samples are fed first, in order, so fast motion between frames keeps
              // its intermediate points.
              zmiana.historical.forEach {
                italic ->
                val (x, y) = naKartce(italic.position)
                RysujStan.dalej(kartka, x, y, size.width, size.height)
              }
              val (x, y) = naKartce(zmiana.position)
              RysujStan.dalej(kartka, x, y, size.width, size.height)
            }
            // The active pointer is no longer pressed, so the lift ends the stroke.
            zmiana.id == aktywny -> {
              RysujStan.koniec(kartka)
              aktywny = null
            }
          }
        }
      }
    }
    // Every change is consumed in every branch, and pchnij runs after each event.
    zdarzenie.changes.forEach { it.consume() }
    RysujStan.pchnij()
  }
}

/** Pozycja palca → współrzędne kartki (uwzględnia przesunięcie i skalę sceny). */
private fun naKartce(pozycja: Offset): Offset =
    (pozycja - RysujStan.przes) / RysujStan.skala
