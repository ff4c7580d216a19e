/*
 * Shows the open screen, which searches entries as the user types and offers a close button.
 * Results come from Otworz.szukaj over OtworzStan's entries and usage data. Typing goes either to
 * a system text field or to the bober keyboard, depending on Opcje.klawiatura. Go runs the current
 * result through ekranOtworzIdz. Effects reset shared OtworzStan and ScenyStan on entry, poll
 * windows in a loop, clear short status messages, and make OtworzKlaw the bober keyboard's target
 * while that keyboard is visible.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.Otworz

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
                MalyPrzycisk(tr("Zamknij", "Close"), Modifier.width(96.dp), emphasis = true,
                    icon = Wyglad.ikonaNapisu("Zamknij")) { zamknij() }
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
                powiedz = { Glos.mow(it) },
                kontekst = "search",
            )
        }
    }
}
