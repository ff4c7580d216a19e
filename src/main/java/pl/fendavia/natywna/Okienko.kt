/*
 * The Bober Music window that the home-screen widget opens (PuscOkno): the query field with the
 * services and recent entries, and the keyboard, while the field is open; after sending, the
 * progress of the request (icon, label and the segmented bar). The window asks to be closed
 * (zamknij) once the field is closed and nothing is running or still being shown.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Okno Puszczania z widżetu; [zamknij] zamyka aktywność. */
@Composable
fun Okienko(zamknij: () -> Unit) {
    // Pole zamknięte i baner zniknął (etap null): okno nie ma już nic do pokazania.
    val pusto = Pusc.poleQ == null && Pusc.etap == null
    LaunchedEffect(pusto) { if (pusto) zamknij() }
    Column(
        Modifier.fillMaxSize().background(Kawa.tlo).systemBarsPadding().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (Pusc.poleQ != null) {
            EkranOstatnich(Modifier.weight(1f).fillMaxWidth())
            KlawiaturaPusc(Modifier.fillMaxWidth())
        } else {
            // Po wysłaniu: postęp zlecenia, aż baner zgaśnie.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    IkonaPusc(Kawa.akcent, true, false)
                    Text(
                        Pusc.napis.ifEmpty { napisPusc() }, color = Kawa.tekst, fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    )
                    KreskaPusc(Modifier.fillMaxWidth(0.7f).height(6.dp), Kawa.akcent, Kawa.kartaMocna)
                }
            }
        }
    }
}
