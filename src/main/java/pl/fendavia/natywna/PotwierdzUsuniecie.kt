/*
 * Shows a confirmation dialog for deleting a Zeton, in which poUsunieciu is the single callback
 * that closes the dialog, whether after cancel, dismissal or deletion.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pl.fendavia.lacze.StrefySchowka

/**
 * Okno potwierdzenia usunięcia żetonu: pokazuje jego nazwę i strefę,
 * a po potwierdzeniu kasuje jego pliki i zamyka okno.
 */
@Composable
internal fun PotwierdzUsuniecie(zeton: Zeton, poUsunieciu: () -> Unit) {
    // The context is read here, during composition, because the onClick lambda below is not
    // composable and cannot read LocalContext itself.
    val kontekst = LocalContext.current
    // Dismissing from outside the dialog calls poUsunieciu without deleting anything, just like
    // Cancel.
    Dialog(onDismissRequest = poUsunieciu) {
        Column(
            modifier = Modifier.fillMaxWidth().kosteczka(Kawa.karta, Wzor.karta)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                tr("Usunąć?", "Delete?"),
                color = Kawa.tekst, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            // The name is shortened by krotkaNazwa with a limit of 40, and every strefa other than
            // KOMPUTER is labelled as coming from the phone.
            Text(
                "${StrefySchowka.krotkaNazwa(zeton.nazwa, 40)} · " +
                    if (zeton.strefa == StrefySchowka.Strefa.KOMPUTER)
                        tr("z komputera", "from the computer") else tr("z telefonu", "from the phone"),
                color = Kawa.tekstCichy, fontSize = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                PrzyciskKostka(tr("Anuluj", "Cancel"), "x", modifier = Modifier.weight(1f),
                    wysokosc = 52.dp, akcja = { poUsunieciu() })
                // Each file reference is checked on its own, so a Zeton with both plikKomp and
                // plikTel loses both, and a null one is skipped.
                PrzyciskKostka(tr("Usuń", "Delete"), "trash-2", modifier = Modifier.weight(1f),
                    active = true, wysokosc = 52.dp, akcja = {
                        // Kasuj plik u źródła strefy.
                        zeton.plikKomp?.let { Pliki.usun(it.nazwa) }
                        zeton.plikTel?.let { PlikiTelefonu.usun(kontekst, it) }
                        poUsunieciu()
                    })
            }
        }
    }
}
