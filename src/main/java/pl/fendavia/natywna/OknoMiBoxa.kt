/*
 * The TV pairing pieces Glowna calls around the scanner and above every screen. tvZeSkanu hands a
 * scanned code to the right pairing: a TV box QR (http://<ip>:8767/#kod=NNNNNN), an LG QR, or a
 * code of a TV with the picture (6 digits or an address ending in #tv=NNNNNN); anything else shows
 * the error in Tv.samInfo. OknoMiBoxa asks "Connect to the Mi Box?" or "Connect to the LG TV?"
 * while Tv holds such a pending question, with the texts and buttons of ComposableSingletonsTelewizor.
 */
package pl.fendavia.natywna

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import pl.fendavia.lacze.SzukanieLg
import pl.fendavia.lacze.TvDane

// Kod ze skanera na ekranie parowania telewizora.
fun tvZeSkanu(tekst: String) {
    val t = tekst.take(300)
    if (Tv.samZQr(t)) return
    val lg = TvDane.lgZQr(t)
    if (lg != null) { Tv.lgPolacz(SzukanieLg.Znaleziony(lg, "LG")); return }
    if (TvDane.kodObrazu(t) != null) {
        ParowanieTv.zamknij()
        Tv.obrazKod(t)
        Tv.doUstawien()
        return
    }
    Tv.samInfo = tr("To nie jest kod telewizora. Wpisz 6 cyfr.", "That's not a TV code. Enter the 6 digits.")
}

/** Pytanie o połączenie z Mi Boxem albo z telewizorem LG, nad dowolnym ekranem. */
@Composable
fun OknoMiBoxa() {
    val s = ComposableSingletonsTelewizor
    if (Tv.samPytanie != null) AlertDialog(
        onDismissRequest = { Tv.samAnuluj() },
        confirmButton = s.samPotwierdzPrzycisk,
        dismissButton = s.samAnulujPrzycisk,
        text = s.samPytanie,
    )
    else if (Tv.lgPytanie.isNotEmpty()) AlertDialog(
        onDismissRequest = { Tv.lgAnuluj() },
        confirmButton = s.lgPotwierdzPrzycisk,
        dismissButton = s.lgAnulujPrzycisk,
        text = s.lgPytanie,
    )
}
