/*
 * Compose pieces for the presentation screen: a panel-closing helper, a coloured badge showing
 * whether pen or laser is active, and a scrollable hint card explaining both. The closing helper
 * shares the Opcje.prezPomocBylo flag, updating it in memory and saving it under the same key, so
 * the help panel's "seen" state survives restarts.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only a panel named exactly "pomoc" touches the flag, and only while it is still false, so later
 * closes skip the save. gotowe always runs afterwards, also for a null or other panel name.
 */
internal fun zamknijPanel(panel: String?, gotowe: () -> Unit) {
    // Zapamiętujemy raz, że panel pomocy widziano.
    if (panel == "pomoc" && !Opcje.prezPomocBylo) {
        Opcje.prezPomocBylo = true
        Opcje.zapisz("prezPomocBylo", true)
    }
    gotowe()
}

@Composable
internal fun StanPrzycisku(etykieta: String) {
    // Any label other than exactly "pisak", for example "laser", gets the red laser styling.
    val pisak = etykieta == "pisak"
    Row(
        Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(if (pisak) Kawa.akcent else Color(0xFFD62828))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik(if (pisak) "pencil" else "eye", Color.White, rozmiar = 20.dp)
        Text(if (pisak) "Rysujesz" else "Laser", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Okienko z objaśnieniem lasera i pisaka, zamykane przyciskiem „Rozumiem”.
 */
@Composable
internal fun Podpowiedz(zamknij: () -> Unit) {
// The outer 12dp padding is a margin outside the rounded card. verticalScroll sits before the
// inner 18dp padding, so that padding scrolls with the text and small screens can still reach the
// button.
Column(
    Modifier
        .padding(12.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(Kawa.kartaMocna)
        .verticalScroll(rememberScrollState())
        .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text("Laser i pisak", color = Kawa.tekst, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    Text("• Przytrzymaj przycisk ściszania z boku telefonu i celuj telefonem: na ekranie świeci laser.", color = Kawa.tekst, fontSize = 16.sp)
    Text("• Przytrzymaj przycisk pogłaśniania: rysujesz po ekranie.", color = Kawa.tekst, fontSize = 16.sp)
    Text("• „Cofnij” zmazuje ostatnią kreskę, „Zmaż” wszystkie.", color = Kawa.tekst, fontSize = 16.sp)
    // The click modifier comes before the inner padding, so the whole padded pill reacts to taps,
    // not just the text.
    Box(
        Modifier
            .align(Alignment.End)
            .clip(RoundedCornerShape(22.dp))
            .background(Kawa.akcent)
            .combinedClickableProsty(zamknij)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        Text("Rozumiem", color = Kawa.naAkcencie, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
}
