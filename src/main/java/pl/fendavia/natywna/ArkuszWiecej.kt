/*
 * Shows a full-height modal bottom sheet of extra controls for one service. The header holds an
 * icon, a title and a close button. Below it, services whose rodzaj is "media" get WiecejUni for
 * the current MediaUniStan program, and all others get rows of tiles from MediaDane.plytki. Every
 * way of closing the sheet ends by clearing the shared flag MediaStan.otw.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.MediaUni
import pl.fendavia.lacze.Serwis

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArkuszWiecej(serwis: Serwis, s: String) {
    // skipPartiallyExpanded = true gives the sheet only two states, fully open or hidden, with no
    // half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // Chowa arkusz z animacją, potem zamyka panel
    fun schowaj() {
        // invokeOnCompletion runs whether hide() finishes or is cancelled, so the flag is cleared
        // in both cases, but only after the slide-out animation has had its chance to run.
        scope.launch { state.hide() }.invokeOnCompletion { MediaStan.otw = false }
    }

    // onDismissRequest covers a swipe down or a tap on the scrim. The sheet is already hiding
    // itself then, so only the flag is cleared.
    ModalBottomSheet(
        onDismissRequest = { MediaStan.otw = false },
        sheetState = state,
        shape = Wzor.arkusz, containerColor = Kawa.karta, contentColor = Kawa.tekst,
        scrimColor = Kawa.tlo.copy(alpha = 0.5f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // verticalScroll keeps long tile lists reachable, and navigationBarsPadding keeps the last
        // row above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every media service shares the "media" icon key, while the other services use
                // their own id.
                Ik(ikonaSerwisu(if (serwis.rodzaj == "media") "media" else serwis.id), Kawa.akcent, rozmiar = 22.dp)
                // A media sheet is titled with the current program's name instead of serwis.nazwa.
                Text(if (serwis.rodzaj == "media") MediaUni.nazwa(MediaUniStan.program()) else serwis.nazwa,
                    Modifier.weight(1f), color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Przycisk zamykania arkusza
                Box(
                    kosteczka(Modifier.size(44.dp), Kawa.kartaMocna, Wzor.przycisk(44.dp))
                        .klikMedii({ schowaj() }),
                    contentAlignment = Alignment.Center,
                ) { Ik("x", Kawa.tekst, rozmiar = 20.dp) }
            }
            if (serwis.rodzaj == "media") WiecejUni(MediaUniStan.program())
            else {
                // Pierwszy rząd płytek jest pomijany
                for (rzad in MediaDane.plytki(serwis.rodzaj).drop(1)) {
                    // Every row has a fixed height of 56dp, and each tile fills that height.
                    Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (plytka in rzad) {
                            // weight splits the row width in proportion. For example, weights 1
                            // and 2 give one third and two thirds of the width left after the 8dp
                            // gap.
                            PlytkaWidok(serwis.id, plytka, Modifier.weight(plytka.waga).fillMaxHeight(),
                                Wzor.przycisk(56.dp))
                        }
                    }
                }
            }
        }
    }
}
