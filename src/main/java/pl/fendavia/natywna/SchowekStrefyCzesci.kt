/*
 * Three private Compose pieces for the clipboard screen: a delete target whose colors depend on
 * whether it is active, a row that switches the shared clipboard, and a preview of the current
 * clipboard text. The switch row and the preview read SchowekWspolny and SchowekStan directly and
 * take no state through parameters.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun Kosz(aktywny: Boolean, modifier: Modifier) {
    // When inactive, the target uses the card color with obrys set; when active, it uses the error
    // color and naKolorze for the icon and label so they contrast with the fill.
    Row(
        modifier = modifier.fillMaxSize().kosteczka(
            if (aktywny) Kawa.blad else Kawa.kartaMocna, Wzor.przycisk(56.dp), obrys = !aktywny),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ik("trash-2", if (aktywny) Kawa.naKolorze else Kawa.tekst, rozmiar = 22.dp)
        Text(
            tr("Usuń", "Delete"), color = if (aktywny) Kawa.naKolorze else Kawa.tekst,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp)
        )
    }
}

@Composable
internal fun PrzelacznikWspolnego(onInfo: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxSize().background(Kawa.karta, Wzor.karta)
            .kosteczka(Kawa.karta, Wzor.karta).padding(start = 14.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(tr("Wspólny schowek", "Shared clipboard"), color = Kawa.tekst, fontSize = 15.sp, maxLines = 1)
        IkonaInfo(onClick = onInfo)
        // The weighted empty Box takes the leftover width and pushes the hint and the switch to
        // the row's right end.
        Box(Modifier.weight(1f))
        // The hint appears only when wDomu is false, and the switch gets zgase set only when wDomu
        // is true, so the two never show together.
        if (!SchowekWspolny.wDomu) {
            Text(
                tr("w domu", "at home"), color = Kawa.tekstCichy, fontSize = 12.sp,
                modifier = Modifier.padding(end = 8.dp)
            )
        }
        // The new switch value goes straight to SchowekWspolny.ustaw, and this row keeps no state
        // of its own.
        PrzelacznikWl(SchowekWspolny.wl, zgase = SchowekWspolny.wDomu) {
            SchowekWspolny.ustaw(it)
        }
    }
}

@Composable
internal fun PodgladSchowka() {
    // The text falls back from the clipboard text to the info message and then to "Reading…". For
    // example, empty text with info "x" shows "x".
    val tekst = SchowekStan.tekst.ifEmpty { SchowekStan.info.ifEmpty { tr("Czytam…", "Reading…") } }
    // The color follows only the clipboard text, so both the info message and the placeholder are
    // drawn in the muted color.
    val kolor = if (SchowekStan.tekst.isNotEmpty()) Kawa.tekst else Kawa.tekstCichy
    Text(
        text = tekst,
        color = kolor,
        fontSize = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 6,
        modifier = Modifier.fillMaxWidth()
            .background(Kawa.tlo, Wzor.karta)
            .padding(10.dp)
    )
}
