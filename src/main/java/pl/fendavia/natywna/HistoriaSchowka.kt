/*
 * Builds the clipboard-history screen: a full-screen dialog with a refresh button, a two-tap clear
 * button, a scrollable list of entries and a status line. All shared state lives in HistoriaStan,
 * and the composables here only read its fields and call its odswiez, polecenie and zamknij.
 * Tapping an entry stores its id in HistoriaStan.wybrany, which expands a row of actions for that
 * one entry. HistoriaOdswiezanie polls HistoriaStan every 8 seconds while widac is true, and
 * OknoHistorii draws nothing unless okno is set.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import pl.fendavia.lacze.HistoriaSchowka

/**
 * Takes a timestamp in seconds, which may be fractional, and converts it to milliseconds, so 1.5
 * becomes 1500 ms. Entries from today show only the time, and older ones also show day and month.
 * Both formatters use the default time zone, and Locale.ROOT keeps the digit output fixed.
 */
private fun czas(s: Double): String {
    val data = java.util.Date((s * 1000).toLong())
    val dzis = java.text.SimpleDateFormat("yyyyMMdd", Locale.ROOT)
    // The day check compares the two formatted yyyyMMdd strings rather than the raw times, so
    // 23:59 and 00:01 count as different days.
    val wzorzec = if (dzis.format(data) == dzis.format(java.util.Date())) "HH:mm"
    else "dd.MM HH:mm"
    return java.text.SimpleDateFormat(wzorzec, Locale.ROOT).format(data)
}

/** Odświeżanie historii co 8 s, tylko gdy widoczna. */
@Composable
fun HistoriaOdswiezanie() {
    // Reading widac here makes it the effect key. When it changes, the running loop is cancelled
    // and the effect starts again, so when widac turns false the new run's loop condition fails at
    // once.
    val widac = HistoriaStan.widac
    LaunchedEffect(widac) {
        while (HistoriaStan.widac) {
            // Refreshes once immediately, then once after each 8-second pause.
            HistoriaStan.odswiez()
            kotlinx.coroutines.delay(8000)
        }
    }
}

@Composable
private fun WpisHistorii(wpis: HistoriaSchowka.Wpis) {
    // Only one id is stored at a time, so at most one entry shows its action row.
    val wybrany = HistoriaStan.wybrany == wpis.id
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The handler toggles the selection. Tapping another entry replaces the id, and tapping
        // the selected one clears it to null. The keys rebuild the lambda so it never acts on an
        // old value of wybrany.
        val klik = remember(wybrany, wpis) {
            { HistoriaStan.wybrany = if (wybrany) null else wpis.id }
        }
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .background(
                    if (wybrany) Kawa.kartaMocna else Kawa.kartaMocna.copy(alpha = 0.5f),
                    Wzor.przycisk(48.dp)
                )
                .clickable(onClick = klik)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Shows only the first line of the text, and falls back to a placeholder when that
            // line is empty.
            val podglad = HistoriaSchowka.pierwszaLinia(wpis.tekst)
                .ifEmpty { tr("(pusty)", "(empty)") }
            Text(
                text = podglad, color = Kawa.tekst, fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The count is the length of the whole text in UTF-16 code units, not just the first
            // line, so "ab\ncd" shows 5.
            Text(
                text = czas(wpis.czas) + " · " + wpis.tekst.length + tr(" zn.", " chars"),
                color = Kawa.tekstCichy, fontSize = 12.sp
            )
        }
        if (wybrany) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Copies the text on the device and shows a message right here. It does not go
                // through HistoriaStan.polecenie like the other two actions.
                val natel = remember(wpis) {
                    {
                        Sterowanie.naTelefon(wpis.tekst)
                        Sterowanie.pokaz(tr("Skopiowane na telefon", "Copied to phone"))
                    }
                }
                PrzyciskKostka(tr("Telefon", "Phone"), "smartphone", Modifier.weight(1f),
                    wysokosc = 52.dp, akcja = natel)
                val doKomputera = remember(wpis) {
                    {
                        // Passes the command name, the entry id and the message to show after the
                        // command runs.
                        HistoriaStan.polecenie(
                            "komputer", wpis.id,
                            tr("W schowku komputera", "On computer clipboard")
                        )
                    }
                }
                PrzyciskKostka(tr("Komputer", "Computer"), "monitor-down", Modifier.weight(1f),
                    wysokosc = 52.dp, akcja = doKomputera)
                val usun = remember(wpis) {
                    {
                        HistoriaStan.polecenie("usun", wpis.id, tr("Usunięto", "Deleted"))
                    }
                }
                PrzyciskKostka(tr("Usuń", "Delete"), "trash-2", Modifier.weight(1f),
                    wysokosc = 52.dp, akcja = usun)
            }
        }
    }
}

@Composable
fun ListaHistorii() {
    // The empty-list message waits for wczytane, so it does not appear before the first load
    // finishes.
    if (HistoriaStan.wczytane && HistoriaStan.wpisy.isEmpty()) {
        Text(tr("Historia jest pusta.", "History is empty."),
            color = Kawa.tekstCichy, fontSize = 13.sp)
    }
    HistoriaStan.wpisy.forEach { wpis -> WpisHistorii(wpis) }
    if (HistoriaStan.info.isNotEmpty()) {
        // The status text is coloured as an error when zly is set, and as success otherwise.
        Text(HistoriaStan.info,
            color = if (HistoriaStan.zly) Kawa.blad else Kawa.ok,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun WyczyscHistorie() {
    // Holds the two-tap state for this button only, and it is lost when the composable leaves the
    // screen.
    val czekaNaPotwierdzenie = remember { mutableStateOf(false) }
    // Once the button is armed, the confirmation lasts 3 seconds and then expires. If the user
    // confirms first, the key change cancels this delay.
    LaunchedEffect(czekaNaPotwierdzenie.value) {
        if (czekaNaPotwierdzenie.value) {
            kotlinx.coroutines.delay(3000)
            czekaNaPotwierdzenie.value = false
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val etykieta = if (czekaNaPotwierdzenie.value) tr("Na pewno?", "Sure?")
        else tr("Wyczyść", "Clear")
        val akcent = czekaNaPotwierdzenie.value
        // Remembered without keys, which works because the handler reads the MutableState when
        // clicked instead of capturing its value. The first tap only arms the button, and the
        // second sends "wyczysc" with no id.
        val klik = remember {
            {
                if (czekaNaPotwierdzenie.value) {
                    czekaNaPotwierdzenie.value = false
                    HistoriaStan.polecenie(
                        "wyczysc", null,
                        tr("Historia wyczyszczona", "History cleared")
                    )
                } else {
                    czekaNaPotwierdzenie.value = true
                }
            }
        }
        PrzyciskKostka(etykieta, "trash-2", Modifier.weight(1f), akcent, 48.dp, akcja = klik)
    }
}

/** Okno dialogowe z historią schowka, pokazywane gdy HistoriaStan.okno jest włączone. */
@Composable
fun OknoHistorii() {
    // Nothing is composed while okno is false, so the dialog closes as soon as zamknij clears it.
    if (!HistoriaStan.okno) return
    val zamknij = remember {
        {
            HistoriaStan.okno = false
            // Bez sekcji zamknięcie okna zamyka też historię.
            if (!HistoriaStan.sekcja) HistoriaStan.zamknij()
        }
    }
    // Turning off the platform default width lets fillMaxSize below cover the whole screen width.
    Dialog(
        onDismissRequest = zamknij,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
                .background(Kawa.tlo, Wzor.karta)
                .statusBarsPadding().navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tr("Historia schowka", "Clipboard history"), color = Kawa.tekst,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    imageVector = Ikony.zamknij, contentDescription = "zamknij",
                    tint = Kawa.tekstCichy,
                    modifier = Modifier.size(28.dp)
                        .clickable(onClick = zamknij)
                )
            }
            // Refresh calls the same odswiez that the polling loop uses, so a tap adds one extra
            // refresh without resetting the 8-second cycle.
            PrzyciskKostka(
                tr("Odśwież", "Refresh"), "refresh-cw", Modifier.fillMaxWidth(),
                false, akcja = { HistoriaStan.odswiez() }
            )
            WyczyscHistorie()
            // weight(1f) gives the list whatever height is left between the header controls and
            // the footer. This bounded height is what verticalScroll needs.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ListaHistorii()
            }
            Text(DsNatywna.PRZEGLADARKA, color = Kawa.tekstCichy, fontSize = 12.sp)
        }
    }
}
