/*
 * Shows a dialog for one bottom-menu tab that lets the user swap it for a tab not yet in the menu,
 * or hide it. The tab named "wiecej" gets only a note that it can't be hidden. The file-level
 * wymienZ holds the tab whose dialog is open and starts as null. Each choice closes the dialog,
 * then saves a new menu list built from the one stored in Opcje.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pl.fendavia.lacze.MenuDolne

/** Zakładka, dla której otwarte jest okno wymiany. */
internal var wymienZ by mutableStateOf<String?>(null)

/** Okno zamiany zakładki dolnego menu na inną albo jej schowania. */
@Composable
internal fun OknoWymiany(zakladka: String, onZamknij: () -> Unit) {
    val wybrane = zakladkiWybrane()
    // Candidates must be allowed for the current profile and not already chosen, so a swap never
    // duplicates a tab. For example, with MOZNA a, b, c, where a is chosen and c is not allowed,
    // only b is offered.
    val mozna = MenuDolne.MOZNA.filter { MenuDolne.dozwolone(it, prostyProfil) && it !in wybrane }
    Dialog(onDismissRequest = onZamknij) {
        // Height is capped at 520dp and the column scrolls, so a long candidate list stays inside
        // the dialog.
        Column(
            Modifier.heightIn(max = 520.dp).background(Kawa.karta, Wzor.karta).krawedzMetalu(Wzor.karta).padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                napisZakladki(zakladka, 5),
                color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            Text(
                tr("Przeciągnij palcem, żeby zamienić miejscami.", "Drag with your finger to swap places."),
                color = Kawa.tekstCichy, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)
            )
            FlowRow(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip builds its new list from the freshly read saved menu, with zakladka
                // replaced by id.
                if (zakladka != "wiecej") for (id in mozna) Chip(
                    tr("Zamień na: ", "Swap with: ") + napisZakladki(id, 5),
                    false,
                    { onZamknij(); Opcje.zapiszMenu(MenuDolne.zamien(Opcje.menuWybrane(), zakladka, id, prostyProfil)) })
                // Hiding removes every copy of zakladka from the saved list.
                if (zakladka != "wiecej") Chip(tr("Schowaj", "Hide"), false, {
                    onZamknij(); Opcje.zapiszMenu(Opcje.menuWybrane() - zakladka)
                })
                else Text(tr("Ustawień nie da się schować.", "Settings can't be hidden."), color = Kawa.tekstCichy, fontSize = 13.sp)
            }
        }
    }
}
