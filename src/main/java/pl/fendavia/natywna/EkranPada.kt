/*
 * Lays out the pad screen as a landscape row, a side-rail row, a growing-card layout or a plain
 * column, chosen from orientation, the Opcje settings and whether typing is on. Every branch gives
 * Pad the same positioning modifier, so padGdzie gets the pad's bounds in root coordinates
 * whatever layout is shown.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

// Układ ekranu: pad i przyciski w wierszu albo w kolumnie, zależnie od wybranego układu
// i od tego, czy trwa pisanie.
@Composable
internal fun EkranPada(
    poziom: Boolean,
    padGdzie: (Rect) -> Unit,
) {
    // Read once per composition; while typing, padNaGorzePisz replaces padNaGorze, so typing can
    // place the pad differently.
    val pisz = Sterowanie.pisanie
    val padNaGorze = if (pisz) Opcje.padNaGorzePisz else Opcje.padNaGorze
    // onGloballyPositioned runs after layout passes, so padGdzie is called again when a resize or
    // layout switch moves the pad.
    val mapujPozycje = Modifier.onGloballyPositioned { padGdzie(it.boundsInRoot()) }
    if (poziom) {
        // na poziomie: pisanie i przyciski w kolumnie z lewej, pad pełną wysokość po prawej
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With poziomAuto the column does not scroll and the buttons take weight(1f) to fill
            // the remaining height; without it the column scrolls and the buttons keep their
            // natural height.
            val auto = Opcje.poziomAuto
            Column(
                Modifier
                    .weight(0.9f)
                    .fillMaxHeight()
                    .then(if (auto) Modifier else Modifier.verticalScroll(rememberScrollState())),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (pisz) PolePisania(Modifier.fillMaxWidth())
                if (auto) {
                    PrzyciskiNadPadem(
                        Modifier.fillMaxWidth().weight(1f),
                        wypelnij = true
                    )
                } else {
                    PrzyciskiNadPadem(Modifier.fillMaxWidth())
                }
            }
            // Column weight 0.9 against pad weight 1 splits the width after the 8dp gap: about 47%
            // goes to the column and 53% to the pad.
            Pad(
                mapujPozycje
                    .weight(1f)
                    .fillMaxHeight()
            )
        }
    } else {
      val uklad = Opcje.uklad
      // Only the exact strings "szyna" and "rosnie" select those layouts; any other value falls
      // through to the column layout.
      if (uklad == "szyna") {
        // szyna: pasek obok pada, z lewej gdy padNaGorze, inaczej z prawej
        val szyna: @Composable () -> Unit = { SzynaPrzyciskow() }
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The rail is placed before the pad when padNaGorze is true, so it sits on the left;
            // otherwise it goes after the pad, on the right.
            if (padNaGorze) szyna()
            Pad(
                mapujPozycje
                    .weight(1f)
                    .fillMaxHeight()
            )
            if (!padNaGorze) szyna()
        }
      } else if (uklad == "rosnie") {
        // "rosnie": karta nad padem; w trybie edycji rośnie (rosnieDoEdycji)
        val nadEffPisz: Boolean
        // While typing, padNaGorzePisz ("typing field at the top") decides it in place of padNaGorze.
        if (pisz) { nadEffPisz = Opcje.padNaGorzePisz } else { nadEffPisz = padNaGorze }
        // The effect restarts on every change of edycja, but rosnieDoEdycji runs only when
        // entering edit mode.
        LaunchedEffect(Sterowanie.edycja) { if (Sterowanie.edycja) rosnieDoEdycji() }
        Pad(
            mapujPozycje.fillMaxSize(),
            scrollGora = { KartaRosnie(nadEffPisz) },
            scrollContainer = if (nadEffPisz) ciagnijKarte() else Modifier,
        )
      } else {
        // pionowo: przyciski nad padem albo pod nim, zależnie od padNaGorze
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // wejscieStartu receives true when the buttons sit above the pad and false when they
            // sit below it.
            if (!padNaGorze) {
                PrzyciskiNadPadem(Modifier.fillMaxWidth().wejscieStartu(true))
                Pad(
                    mapujPozycje.weight(1f).fillMaxWidth()
                )
            } else {
                Pad(
                    mapujPozycje.weight(1f).fillMaxWidth()
                )
                PrzyciskiNadPadem(Modifier.fillMaxWidth().wejscieStartu(false))
            }
        }
      }
    }
}

/** Szyna: wąski pasek przycisków obok pada, przewijany, gdy przyciski się nie mieszczą. */
@Composable
fun SzynaPrzyciskow() {
    ComposableSingletonsEkranPilot.panelPrzyciskow()
}
