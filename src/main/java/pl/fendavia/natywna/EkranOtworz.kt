/*
 * Shows the open screen, which searches entries as the user types and offers a close button.
 * Results come from Otworz.szukaj over OtworzStan's entries and usage data. Typing goes either to
 * a system text field or to the bober keyboard, depending on Opcje.klawiatura. Go runs the current
 * result through ekranOtworzIdz. Effects reset shared OtworzStan and ScenyStan on entry, poll
 * windows in a loop, clear short status messages, and make OtworzKlaw the bober keyboard's target
 * while that keyboard is visible.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import pl.fendavia.lacze.OtwPozycja
import pl.fendavia.lacze.Otworz
import pl.fendavia.lacze.Sceny

/** Go: otwiera pierwszy wynik; bez wyników szuka zapytania w Google, pusty tekst nic nie robi. */
private fun ekranOtworzIdz(lista: State<List<OtwPozycja>>, tekst: String) {
    if (tekst.isBlank()) return
    val p = lista.value.firstOrNull()
    if (p != null) OtworzStan.otworz(p) else OtworzStan.google(tekst)
}

@Composable
fun EkranOtworz(zamknij: () -> Unit) {
    // The MutableState object itself is kept so OtworzKlaw can write to the same text the field
    // shows.
    val tekstStan = remember { mutableStateOf("") }
    var tekst by tekstStan
    val fokus = remember { FocusRequester() }

    // Recomputed only when the text, entries or usage values change, so other recompositions do
    // not repeat the search.
    val lista = remember(tekst, OtworzStan.pozycje, OtworzStan.uzycia) {
        Otworz.szukaj(OtworzStan.pozycje, tekst, OtworzStan.uzycia)
    }
    // najnowsza lista dla callbacków klawiatury.
    val aktualnaLista = rememberUpdatedState(lista)
    // The keyboard lambdas are created once, so idz reads the list through the updated state
    // holder. It reads tekst through its delegate on each call, so both values are current.
    fun idz() = ekranOtworzIdz(aktualnaLista, tekst)

    val boberKlawiatura = Opcje.klawiatura == "bober"
    var pokazKlaw by remember { mutableStateOf(true) }
    // cel klawiatury bobra: pisze do pola, Go uruchamia wynik, ukrycie chowa klawiaturę.
    val klaw = remember {
        // Remembered without keys. Its callbacks depend on idz and pokazKlaw, which always read
        // current state rather than captured values.
        OtworzKlaw(
            tekstStan,
            { idz() },
            { pokazKlaw = false },
        )
    }
    // tuż po starcie: wyczyść komunikat i menu, odśwież, ustaw fokus - ale
    // tylko przy zwykłej wpisywarce, nie przy klawiaturze bobra.
    LaunchedEffect(Unit) {
        OtworzStan.info = ""; ScenyStan.menuDla = null; ScenyStan.edytowana = null
        OtworzStan.odswiez()
        // runCatching drops any failure from requestFocus, so a focus request that cannot be
        // served does not break the startup effect.
        if (!boberKlawiatura) runCatching { fokus.requestFocus() }
    }
    // co 3 s odpytuj listę okien.
    LaunchedEffect(Unit) { while (true) { OtworzStan.pytajOkna(); delay(3000) } }
    DisposableEffect(Unit) { onDispose { } }
    // komunikaty o zmianach okien i scen znikają po 2 s.
    LaunchedEffect(OtworzStan.info) {
        // This is a prefix match. For example, "Dodane…" is cleared after 2 s, while a message
        // with any other prefix stays until something replaces it.
        if (OtworzStan.info.isNotEmpty() &&
            listOf("Przyp", "Odp", "Zamyk", "Dodane", "Scen", "W scenie", "„", "Pinned",
                "Unpinned", "Closing", "Added", "Scene", "In scene", "In the scene")
                .any { OtworzStan.info.startsWith(it) }
        ) {
            // The effect is keyed on the message, so a new message cancels this delay and starts a
            // fresh 2 s wait.
            delay(2000)
            // tylko jeśli nie pojawiła się nowa wiadomość w międzyczasie.
            OtworzStan.info = ""
        }
    }

    // menu pozycji, menu okna i edytor sceny.
    MenuPozycji()
    MenuOkna()
    EdytorSceny()

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (boberKlawiatura) {
                // przy klawiaturze bobra pole bez systemowej wpisywarki;
                // stuknięcie pokazuje klawiaturę.
                PoleOtworz(tekst, pokazKlaw, Modifier.weight(1f)) { pokazKlaw = true }
            } else {
                OutlinedTextField(
                    value = tekst,
                    onValueChange = { tekst = it.take(200) },
                    modifier = Modifier.weight(1f).focusRequester(fokus),
                    placeholder = { Text(tr("Szukaj pozycji...", "Search entries...")) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { idz() }),
                    singleLine = true,
                )
            }
            Row(Modifier.height(52.dp), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                MalyPrzycisk(tr("Zamknij", "Close"), Modifier.width(96.dp), wl = true,
                    ikona = Wyglad.ikonaNapisu("Zamknij")) { zamknij() }
            }
        }
        if (OtworzStan.info.isNotEmpty())
            Text(OtworzStan.info, color = Kawa.ostrzezenie, fontSize = 13.sp)

        // Whitespace-only text also counts as blank, so "   " shows the start view instead of
        // results.
        if (tekst.isBlank()) {
            Poczatek(Modifier.weight(1f).fillMaxWidth())
        } else {
            Wyniki(tekst, lista, Modifier.weight(1f).fillMaxWidth())
        }

        // klawiatura bobra pod wynikami; OtworzKlaw jest jej celem, dopóki
        // klawiatura jest widoczna.
        if (boberKlawiatura && pokazKlaw) {
            // Runs each time the keyboard appears. On dispose, cel is cleared only if it still
            // points here, so a target set elsewhere is not erased.
            DisposableEffect(Unit) {
                KlawBober.cel = klaw
                onDispose { if (KlawBober.cel === klaw) KlawBober.cel = null }
            }
            // After every recomposition, the target is taken back if something else replaced it
            // while the keyboard is shown.
            SideEffect {
                if (KlawBober.cel !== klaw) KlawBober.cel = klaw
            }
            KlawiaturaBober(
                modifier = Modifier.fillMaxWidth(),
                kontekst = "search",
            )
        }
    }
}

/** Karta okna menu: zaokrąglony panel z tytułem, wspólny dla menu pozycji, okna i edytora. */
@Composable
private fun OknoMenu(tytul: String, zamknij: () -> Unit, tresc: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = zamknij) {
        Column(
            Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Kawa.kartaMocna)
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 14.dp),
        ) {
            Text(tytul, color = Kawa.tekst, fontWeight = FontWeight.Bold, fontSize = 17.sp, maxLines = 2,
                modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 8.dp))
            tresc()
        }
    }
}

/** Jeden wiersz menu: napis na całą szerokość, stuknięcie woła [klik]. */
@Composable
private fun PozycjaMenu(napis: String, kolor: Color = Kawa.tekst, klik: () -> Unit) {
    Text(napis, color = kolor, fontSize = 15.sp, maxLines = 2,
        modifier = Modifier.fillMaxWidth().clickable(onClick = klik)
            .padding(horizontal = 18.dp, vertical = 12.dp))
}

/** Menu programu z listy (ScenyStan.menuDla): otwórz, przypnij, ostatnie pliki, sceny. */
@Composable
private fun MenuPozycji() {
    val p = ScenyStan.menuDla ?: return
    val zamknij = { ScenyStan.menuDla = null; OtworzStan.zapomnijPliki() }
    OknoMenu(p.nazwa, zamknij) {
        PozycjaMenu(tr("Otwórz", "Open")) { zamknij(); OtworzStan.otworz(p) }
        val przypiety = p.id in OtworzStan.ulubione
        PozycjaMenu(if (przypiety) tr("Odepnij z ulubionych", "Unpin from favorites")
            else tr("Przypnij do ulubionych", "Pin to favorites")) { OtworzStan.przypnij(p); zamknij() }
        PozycjaMenu(tr("Ostatnie pliki", "Recent files")) { OtworzStan.pytajPliki(p) }
        // The file list shows once asked for: null while the request is pending, then the files
        // or an empty list with the reason in plikiInfo.
        if (OtworzStan.plikiInfo.isNotEmpty())
            Text(OtworzStan.plikiInfo, color = Kawa.tekstCichy, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
        OtworzStan.pliki?.forEach { f ->
            PozycjaMenu("  " + f.nazwa, Kawa.akcent) { OtworzStan.otworzPlik(p, f) }
        }
        for (s in ScenyStan.sceny) {
            PozycjaMenu(tr("Dodaj do sceny ", "Add to scene ") + s.nazwa) { ScenyStan.dodaj(s, p); zamknij() }
        }
        PozycjaMenu(tr("Nowa scena z tym programem", "New scene with this program")) {
            zamknij(); ScenyStan.nowa(p)
        }
    }
}

/** Menu otwartego okna (ScenyStan.menuOkno): na wierzch, zwiń, powiększ, zamknij i jego karty. */
@Composable
private fun MenuOkna() {
    val o = ScenyStan.menuOkno ?: return
    val zamknij = { ScenyStan.menuOkno = null }
    OknoMenu(o.nazwa, zamknij) {
        PozycjaMenu(tr("Na wierzch", "Bring to front")) { zamknij(); OtworzStan.naWierzch(o) }
        PozycjaMenu(tr("Zwiń", "Minimize")) { zamknij(); OtworzStan.oknoAkcja(o, "zwin") }
        PozycjaMenu(tr("Powiększ", "Maximize")) { zamknij(); OtworzStan.oknoAkcja(o, "powieksz") }
        PozycjaMenu(tr("Na drugi ekran", "To the other screen")) { zamknij(); OtworzStan.oknoAkcja(o, "ekran") }
        PozycjaMenu(tr("Zamknij", "Close"), Kawa.blad) { zamknij(); OtworzStan.zamknij(o) }
        // Tabs of a browser window, read by kartyDoMenu when the menu was opened.
        if (o.karty && OtworzStan.kartyOkna == o.okno) {
            if (OtworzStan.kartyInfo.isNotEmpty())
                Text(OtworzStan.kartyInfo, color = Kawa.tekstCichy, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (k in OtworzStan.karty) WierszKarty(k) { zamknij() }
            }
        }
    }
}

/** Edytor sceny (ScenyStan.edytowana): nazwa, programy i suwaki sceny, zapis albo usunięcie. */
@Composable
private fun EdytorSceny() {
    val s = ScenyStan.edytowana ?: return
    // The edited copy lives here until saved; a new scene (or another one) starts a fresh copy.
    var robocza by remember(s.id) { mutableStateOf(s) }
    val zamknij = { ScenyStan.edytowana = null }
    OknoMenu(if (ScenyStan.sceny.any { it.id == s.id }) tr("Scena", "Scene") else tr("Nowa scena", "New scene"), zamknij) {
        OutlinedTextField(
            value = robocza.nazwa,
            onValueChange = { robocza = robocza.copy(nazwa = it.take(Sceny.MAX_NAZWA)) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            placeholder = { Text(tr("Nazwa sceny", "Scene name")) },
            singleLine = true,
        )
        Text(tr("Programy (dodasz je z menu programu):", "Programs (add them from a program's menu):"),
            color = Kawa.tekstCichy, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
        val wgId = OtworzStan.pozycje.associateBy { it.id }
        for (id in robocza.pozycje) {
            PozycjaMenu("✕  " + (wgId[id]?.nazwa ?: id)) { robocza = robocza.copy(pozycje = robocza.pozycje - id) }
        }
        for ((cel, w) in robocza.suwaki) {
            PozycjaMenu("✕  $cel: $w%") { robocza = robocza.copy(suwaki = robocza.suwaki - cel) }
        }
        PozycjaMenu(tr("Zapisz", "Save"), Kawa.akcent) {
            // A scene that fails Sceny.ok keeps the editor open with a hint.
            if (!ScenyStan.zapisz(robocza)) OtworzStan.info =
                tr("Scena potrzebuje nazwy i choć jednego programu", "A scene needs a name and at least one program")
        }
        if (ScenyStan.sceny.any { it.id == s.id })
            PozycjaMenu(tr("Usuń scenę", "Delete scene"), Kawa.blad) { ScenyStan.usun(s.id) }
        PozycjaMenu(tr("Anuluj", "Cancel")) { zamknij() }
    }
}
