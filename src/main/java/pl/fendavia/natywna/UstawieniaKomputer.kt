/*
 * Builds the computer settings screen: power tiles, a pending-shutdown countdown with cancel, app
 * and screenshot options, advanced toggles and a reset button. Each option shows its current value
 * from Opcje. On change, it writes the new value back to that field and persists it with
 * Opcje.zapisz under the same key. Dangerous actions need two taps: the first arms a flag, a
 * LaunchedEffect keyed on the flag clears it after 3 s, and only a second tap in that window runs
 * the action. Which options appear depends on Pilot.profil and Opcje.synchro.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Tile that runs klik only on a second tap within 3 s of the first, swapping its label and icon to
 * a question while armed.
 */
@Composable
internal fun KostkaPewna(napis: String, ikona: String, modifier: Modifier, klik: () -> Unit) {
    // Keyed on napis, so a changed label, such as after a language switch, drops any armed state
    // back to false.
    var pewny by remember(napis) { mutableStateOf(false) }
    // The effect restarts on every change of pewny, so confirming (pewny back to false) cancels
    // the pending 3 s reset instead of letting it fire later.
    LaunchedEffect(pewny) {
        if (pewny) { delay(3000); pewny = false }
    }
    PrzyciskKostka(
        if (pewny) tr("Na pewno?", "Sure?") else napis,
        if (pewny) "circle-help" else ikona, modifier, active = pewny, wysokosc = 72.dp)
    {
        // Disarms before calling klik, so the tile shows its normal label again whatever klik
        // does.
        if (pewny) { pewny = false; klik() } else pewny = true
    }
}

@Composable
fun UstKomputer() {
    // The "prosty" profile hides the screenshot routing options and the diagnostics toggle below.
    val prosta = Pilot.profil == "prosty"

    TytulZInfo(tr("Zasilanie", "Power"),
        Info(tr("Uśpij i Wyłącz stukasz dwa razy; włączyć ani odblokować komputera z telefonu się nie da.", "Tap Sleep and Shut down twice; the phone can't turn on or unlock the computer."), ikona = "power"))
    RzadPrzyciskow(Modifier.height(78.dp)) {
        KostkaPewna(tr("Uśpij", "Sleep"), "moon", Modifier.weight(1f)) { Ust.komputer("uspij") }
        KostkaPewna(tr("Wyłącz", "Shut down"), "power", Modifier.weight(1f)) { Ust.komputer("wylacz") }
    }
    // wylaczDo is a deadline on the uptime clock; any positive value means a shutdown is
    // pending and the cancel button is shown.
    if (Ust.wylaczDo > 0) {
        PrzyciskZWynikiem(Modifier.padding(top = 6.dp).fillMaxWidth()) {
            // Remaining milliseconds are rounded up to whole seconds by adding 999 before
            // dividing: 1500 ms left shows 2s, exactly 1000 ms shows 1s.
            PrzyciskKostka(
                if (Ust.wylaczAnulujNext) tr("Na pewno anulować?", "Sure to cancel?")
                else "${tr("Anuluj wyłączenie", "Cancel shutdown")} · ${(Ust.wylaczDo - SystemClock.uptimeMillis() + 999) / 1000}s",
                "x", active = true, wysokosc = 72.dp)
            {
                // The armed flag for cancelling lives in Ust rather than in local state. Nothing
                // in this file clears it on a timer, so it stays armed until the second tap.
                if (Ust.wylaczAnulujNext) {
                    Ust.wylaczAnulujNext = false
                    Ust.komputer("anuluj")
                } else {
                    Ust.wylaczAnulujNext = true
                }
            }
        }
    }

    GrupaUst(tr("Programy", "Apps"))

    // Stores a boolean: false closes on one tap, true asks first.
    OpcjaPola(tr("Zamykanie w „Otwórz”", "Closing in “Open”"),
        listOf(false to tr("1 stuk", "1 tap"), true to tr("Pytaj", "Ask")),
        Opcje.pytajZamkniecie,
        Info(tr("Czy ✕ przy programie w „Otwórz” zamyka od razu, czy najpierw pyta.", "Whether ✕ next to an app in “Open” closes at once or asks first."), ikona = "x"))
    { v -> Opcje.pytajZamkniecie = v; Opcje.zapisz("pytajZamkniecie", v) }

    if (!prosta) {
        OpcjaWl(tr("Zrzuty w oba miejsca", "Screenshots to both places"), Opcje.synchro,
            Info(tr("Zrzuty, pliki z komputera i tekst z ekranu trafiają i do skrzynki, i do telefonu.", "Screenshots, files and screen text go to both the inbox and the phone."), ikona = "image-down"))
        { v -> Opcje.synchro = v; Opcje.zapisz("synchro", v) }

        // The synchro and non-synchro branches are mutually exclusive. With synchro on, a single
        // mode covers both destinations. With it off, clipboard target and save location are
        // chosen separately.
        if (Opcje.synchro) {
            OpcjaPola(tr("Zrzut ekranu", "Screenshot"),
                listOf("oba" to tr("Oba", "Both"), "kopiuj" to tr("Kopiuj", "Copy"), "zapisz" to tr("Zapisz", "Save")),
                Opcje.screenCo,
                Info(tr("Zapisz = plik w skrzynce i telefonie, Kopiuj = tylko schowki, Oba = jedno i drugie.", "Save = file in the inbox and phone, Copy = clipboards only, Both = both."), ikona = "camera"))
            { v -> Opcje.screenCo = v; Opcje.zapisz("screenCo", v) }
        }

        if (!Opcje.synchro) {
            OpcjaPola(tr("Tekst z ekranu do schowka", "Screen text to clipboard"),
                listOf("oba" to tr("Oba", "Both"), "telefon" to tr("Telefon", "Phone"), "komputer" to tr("Komputer", "Computer")),
                Opcje.zrzutSchowek,
                Info(tr("Do którego schowka trafia tekst odczytany z ekranu.", "Which clipboard gets text read from the screen."), ikona = "text-select"))
            { v -> Opcje.zrzutSchowek = v; Opcje.zapisz("zrzutSchowek", v) }
            OpcjaPola(tr("Zrzut ekranu zapisuj", "Save screenshots"),
                listOf("komputer" to tr("Komputer", "Computer"), "telefon" to tr("Telefon", "Phone")),
                Opcje.zrzutGdzie,
                Info(tr("Gdzie zapisuje się plik zrzutu.", "Where the screenshot file is saved."), ikona = "camera"))
            { v -> Opcje.zrzutGdzie = v; Opcje.zapisz("zrzutGdzie", v) }
            // Folder choice is offered only when the file is saved on the computer, so it is
            // hidden for "telefon".
            if (Opcje.zrzutGdzie != "telefon") {
                OpcjaPola(tr("Folder zrzutów", "Screenshot folder"),
                    listOf("skrzynka" to tr("Skrzynka", "Box"), "obrazy" to tr("Obrazy", "Pictures"), "pulpit" to tr("Pulpit", "Desktop"), "pobrane" to tr("Pobrane", "Downloads")),
                    Opcje.zrzutFolder,
                    Info(tr("Folder na komputerze, w którym lądują zrzuty.", "The computer folder for screenshots."), ikona = "folder-open"))
                { v -> Opcje.zrzutFolder = v; Opcje.zapisz("zrzutFolder", v) }
            }
        }
    }

    Zaawansowane {
        OpcjaPola(tr("Okienka z komputera", "Computer dialogs"),
            listOf("tel" to tr("Telefon", "Phone"), "recznie" to tr("Na wierzch", "To front"), "wyl" to tr("Wył.", "Off")),
            Opcje.okienka,
            Info(tr("Gdy komputer zapyta („Zapisać zmiany?”), jego przyciski pojawią się pod padem.", "When the computer asks (“Save changes?”), its buttons appear under the pad."), "okienka"))
        { v -> Opcje.okienka = v; Opcje.zapisz("okienka", v) }
        if (!prosta) {
            // This toggle is kept in its own SharedPreferences file, opened with mode 0, instead
            // of Opcje. The local state is read from it once, when first remembered.
            val pref = LocalContext.current.getSharedPreferences("pulpit", 0)
            var diag by remember { mutableStateOf(pref.getBoolean("diag", false)) }
            OpcjaWl(tr("Pulpit: linijka diagnostyki", "Desktop: diagnostics line"), diag,
                Info(tr("W pulpicie zdalnym u góry liczby: klatki, opóźnienie, droga.", "Numbers at the top of the remote desktop: frames, delay, route."), ikona = "activity"))
            { v -> diag = v; pref.edit().putBoolean("diag", v).apply() }
        }
    }

    GrupaUst(tr("Gdy coś nie działa", "When something doesn't work"))
    ResetAtomowy()
}

/**
 * Reset button with the same 3 s two-tap arming as KostkaPewna, plus a 30 vibration when armed.
 * The info icon beside it opens an explanation dialog.
 */
@Composable
private fun ResetAtomowy() {
    var pewny by remember { mutableStateOf(false) }
    LaunchedEffect(pewny) {
        if (pewny) { delay(3000); pewny = false }
    }
    var opisOtwarty by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        PrzyciskSzeroki(
            if (pewny) tr("Na pewno? Stuknij jeszcze raz", "Sure? Tap again")
            else tr("RESET BoberRemote", "RESET BoberRemote"),
            "radiation", Modifier.weight(1f), wl = true, wys = 64.dp)
            {
                // Only the confirming tap restarts the remote program through Ust.restartPilota.
                if (pewny) { pewny = false; Ust.restartPilota() }
                else { pewny = true; Sterowanie.wibruj(30) }
            }
        IkonaInfo { opisOtwarty = true }
    }
    // OknoInfo's dismiss callback clears opisOtwarty, which removes the dialog on the next
    // composition.
    if (opisOtwarty) {
        OknoInfo(tr("RESET", "RESET"),
            Info(tr("Uruchamia od nowa program BoberRemote na komputerze; wraca sam po ok. 10 s.", "Restarts the BoberRemote program on the computer; it comes back in about 10 s."), ikona = "radiation"))
            { opisOtwarty = false }
    }
}
