/*
 * Draws a row of mode icons on an island-shaped background, with a moving capsule behind the
 * active mode. Each icon's colour animates towards its target over 160 ms, or instantly when
 * reduced motion is on. The "pisz" slot also shows the caller's content, and the "mow" slot shows
 * a recording dot while dictation is recording.
 */
package pl.fendavia.natywna

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PastylkaMat(
  tryby: List<Pair<String, String>>,
  /** czy tryb o danym id jest aktywny */
  wl: (String) -> Boolean,
  wcisnieta: Boolean,
  /** przy trzymaniu kapsuła bierze kolor ostrzeżenia */
  trzyma: Boolean,
  /** treść pokazywana przy ikonie trybu "pisz" */
  dymek: @Composable () -> Unit,
) {
  val ja = Mat.wyspowy()
  val mniejRuchu = Opcje.mniejRuchu
  Box(
    Modifier
      .obudowa(ja, Wzor.wyspa)
      .padding(4.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Kapsuła pod aktywnym trybem; przy trzymaniu w kolorze ostrzeżenia
    val aktywny = tryby.indexOfFirst { wl(it.first) }
    // aktywny is the index of the first mode that wl accepts, or -1 if none. The colour argument
    // is null unless the pill is being held.
    KapsulaJadaca(aktywny, ja, wcisnieta, if (trzyma) Kawa.ostrzezenie else null)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      tryby.forEach { (id, graf) ->
        val ikona by
          animateColorAsState(
            targetValue =
              when {
                // wl is checked for each mode separately, so several icons can be coloured as
                // active even though the capsule follows only the first.
                wl(id) ->
                  if (trzyma) {
                    Kawa.naKolorze
                  } else {
                    ja.aktywna
                  }
                else -> ja.ikona
              },
            animationSpec = tween(if (mniejRuchu) 0 else 160),
            label = "ikonaPastylki",
          )
        // Each mode gets a fixed 52 by 40 dp slot.
        Box(
          modifier = Modifier.size(width = 52.dp, height = 40.dp),
          contentAlignment = Alignment.Center,
        ) {
          Ik(graf, ikona)
          if (id == "pisz") dymek()
          // Dioda nagrywania przy mikrofonie podczas dyktowania; kolor = kolor ikony
          if (id == "mow" && Sterowanie.dyktowanie && Dyktowanie.nagrywa) {
            // The dot reuses the animated icon colour, so it changes together with the icon.
            DiodaRec(
              Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 9.dp),
              ikona,
            )
          }
        }
      }
    }
  }
}
