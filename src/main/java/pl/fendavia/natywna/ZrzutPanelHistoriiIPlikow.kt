/*
 * Builds two Compose panels: one for the computer's clipboard history, one for exchanging files
 * through a folder on the computer. Both functions emit their pieces directly into whatever layout
 * calls them, and the file panel takes everything it shows from the shared Pliki object.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The calls run top to bottom. HistoriaOdswiezanie comes first, then the hint, the list and the
 * clear control. A 1 dp line separates them from the text-sending part.
 */
@Composable
internal fun PanelHistorii() {
    // Dociąga listę wpisów ze schowka komputera.
    HistoriaOdswiezanie()

    Text(
        tr("Ostatnie 25 wpis\u00f3w schowka komputera (najnowszy na g\u00f3rze). " +
            "Stuknij wpis, \u017ceby go skopiowa\u0107 albo usun\u0105\u0107.",
            "Last 25 entries of the computer's clipboard (newest on top). " +
            "Tap an entry to copy or delete it."),
        color = Kawa.tekstCichy,
        fontSize = 12.sp
    )
    ListaHistorii()
   WyczyscHistorie()

    // Wysyłanie tekstu do schowka komputera.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Kawa.linia))
    TekstDoKomputera()
}

@Composable
internal fun PanelPlikow() {
    // The context is read here, in composable scope, because the click lambda below runs outside
    // composition and cannot read LocalContext itself.
    val kontekst = LocalContext.current

    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        MalyPrzycisk(tr("Plik z komputera", "File from computer"), Modifier.weight(1f))
            { Pliki.zKomputera() }
        // The width matches the 52 dp row height, so this button is square while the other button
        // takes the remaining width through its weight.
        MalyPrzycisk(tr("Od\u015bwie\u017c", "Refresh"), Modifier.width(52.dp),
            false, null, null, true)
            { Pliki.odswiez() }
    }

    Text(tr("\u201ePlik z komputera\u201d: zaznacz plik na komputerze, " +
        "naci\u015bnij Ctrl+C i stuknij tutaj. Pliki le\u017c\u0105 na " +
        "komputerze w folderze skrzynka.",
        "\u201cFile from computer\u201d: select a file on the computer, " +
        "press Ctrl+C and tap here. Files are on the computer in the " +
        "\u201eskrzynka\u201d folder."),
        color = Kawa.tekstCichy, fontSize = 12.sp)

    // The status line appears only when there is a message, and Pliki.zly picks the error colour
    // over the success colour.
    if (Pliki.stan.isNotEmpty()) {
        Text(
            Pliki.stan,
            color = if (Pliki.zly) Kawa.blad else Kawa.ok,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // The open button needs both a non-null pobrany and a false zajete, so it stays hidden while
    // zajete is true.
    Pliki.pobrany?.let {
        if (!Pliki.zajete) {
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                horizontalArrangement = Arrangement.Start
            ) {
                MalyPrzycisk(tr("Otw\u00f3rz pobrany plik",
                    "Open downloaded file"), Modifier.weight(1f))
                    { Pliki.otworz(kontekst) }
            }
        }
    }
    // Both flags are required, so an empty list is not reported as an empty box before wczytane
    // becomes true.
    if (Pliki.wczytane && Pliki.lista.isEmpty()) {
        Text(tr("Skrzynka jest pusta.", "The box is empty."),
            color = Kawa.tekstCichy, fontSize = 13.sp)
    }
    // One row per entry, in list order.
    Pliki.lista.forEach { plik -> WierszPliku(plik) }
}
