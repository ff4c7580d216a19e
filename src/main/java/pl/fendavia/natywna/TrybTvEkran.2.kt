/*
 * Lays out the TV-mode remote screen as overlapping layers in one Box: a full-size pad surface, a
 * top strip, an optional volume slider, an optional arrow field and a bottom strip. The top and
 * bottom strips write their measured heights into gornaFala and dolnaFala. The logo, slider and
 * arrow field use those heights as padding, so they sit between the strips. Both heights start at
 * 0.dp, so the first layout ignores the strips and recomposes once measurements arrive. Flags read
 * from Tv decide which layers exist, and a frame loop ticks Tv.gesty while the screen is shown.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Pole trybu TV z natywnym padem ([Mat.padowy]): logo, pas gorny i dolny, suwak glosu i strzalki. */
@Composable
private fun PoleTv(modifier: Modifier, poziom: Boolean) {
  val density = LocalDensity.current
  // Wysokosci gornego i dolnego pasa, mierzone po ulozeniu.
  var gornaFala by remember { mutableStateOf(0.dp) }
  var dolnaFala by remember { mutableStateOf(0.dp) }
  // Browser mode always wins, so the arrow field never appears there even when padTryb is
  // "strzalki".
  val strzalki = Tv.padTryb == "strzalki" && !Tv.przegladarka
  // False only in landscape outside the browser, where the top strip is not drawn and the layers
  // below fall back to fixed top insets.
  val poleA = !(poziom && !Tv.przegladarka)

  // Co ramke przekazuje takt do obslugi gestow.
  LaunchedEffect(Unit) { while (true) { withFrameNanos { }; Tv.gesty.tyk() } }

  Box(modifier) {
    // SRODEK: pad z materialem; poza trybem strzalek obsluguje dotyk i swiatlo palca
    Box(
      Modifier.fillMaxSize().padMaterial(Mat.padowy(), Wyglad.R_DUZY, false)
        .then(if (!strzalki) Modifier.swiatloPalca(Mat.swiatlo).dotykTv() else Modifier),
    ) {
      // Tlo padu i logo, odsuniete od pasow
      if (!strzalki) {
        PadMaterTlo(false)
        ZnakTv(Modifier.align(Alignment.Center)
          .padding(
            top = if (poleA) gornaFala else 0.dp,
            bottom = dolnaFala)
          .padding(horizontal = if (poziom) 0.dp else 20.dp)
          .fillMaxSize(if (poziom) 0.74f else 0.64f), naPadzie = true)
      }
    }

    // GORNY PAS: pasek przegladarki albo przyciski ze strzalka; mierzy swoja wysokosc
    if (poleA) Column(
      Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(8.dp).onGloballyPositioned { gornaFala = with(density){ it.size.height.toDp() } },
      verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (Tv.przegladarka) {
          PasekPrzegladarki(Modifier.fillMaxWidth())
        } else {
        WyspaPrzyciskowTv(Modifier.fillMaxWidth(), false, true)
        StrzalkaTv(false)
        }
    }

    // BOCZNY PAS: suwak glosu z lewej, miedzy pasami
    val glosSuwak = Tv.glosSuwak
    // The top inset clears the top strip plus a gap, e.g. gornaFala 60dp gives 84dp; in landscape
    // the bottom inset is fixed instead of following the bottom strip.
    if (glosSuwak) SuwakTv(Modifier.align(Alignment.CenterStart).padding(start = 10.dp)
      .padding(top = if (poleA) gornaFala + 24.dp else 14.dp, bottom = if (poziom) 14.dp else dolnaFala + 28.dp)
      .width(40.dp).fillMaxHeight())

    // Tryb strzalek: pole strzalek miedzy pasami
    if (strzalki) BoxWithConstraints(Modifier.fillMaxSize()
      .padding(start = if (glosSuwak) 58.dp else 12.dp,
               top = if (poleA) gornaFala + 4.dp else 12.dp, end = 12.dp,
               bottom = if (poziom) 72.dp else dolnaFala + 8.dp),
      contentAlignment = Alignment.Center) { DetentorTvStrzalki(Modifier.fillMaxSize()) }

    // DOLNY PAS: przelacznik padu, a w pionie przyciski ze strzalka; mierzy swoja wysokosc
    Column(
      Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).onGloballyPositioned { dolnaFala = with(density){ it.size.height.toDp() } },
      verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In browser mode in landscape the Column has no children, so dolnaFala measures only its
        // 16dp of padding.
        if (!Tv.przegladarka) PrzelacznikPadu(Modifier.padding(bottom = if (poziom) 6.dp else 14.dp))
        if (!poziom) Box(Modifier.fillMaxWidth()) {
          WyspaPrzyciskowTv(Modifier.fillMaxWidth(), true, false)
          // The negative offset raises the arrow 20dp above the top edge of the button island it
          // sits on.
          Box(Modifier.align(Alignment.TopEnd).padding(end = 18.dp).offset(y = (-20).dp)) { StrzalkaTv(true) }
        }
    }
  }
}
