/*
 * Two composables let the phone type a PIN onto the computer's lock screen, coordinated through
 * shared state in BlokadaWin. The pill appears on the home screen only while
 * BlokadaWin.zablokowany is true and the route is DOM. Tapping it either sets BlokadaWin.okno or,
 * if the feature is unavailable, shows a setup hint. OknoPinuWindows renders only while okno is
 * true, keeps the digits in local state, and hands them to BlokadaWin.wpisz. Every exit path
 * clears the digits.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pl.fendavia.lacze.Droga

// === Windows PIN (ekran blokady komputera) ========================================
// PASTYLKA na ekranie domu (widac ja jedynie gdy BlokadaWin.zablokowany i droga DOM).
// Tap otwiera okienko z natywna klawiatura, o ile BlokadaWin.dostepny; inaczej
// podpowiada, jak wlaczyc to na komputerze. Enter/"Wpisz" wysyla PIN do komputera.
@Composable
fun PastylkaBlokady(modifier: Modifier) {
    // Returning before Surface composes nothing at all, so the caller's modifier has no effect and
    // no space is taken while the condition fails.
    if (!BlokadaWin.zablokowany || Pilot.droga != Droga.DOM) return
    Surface(shape = RoundedCornerShape(50), color = Kawa.ostrzezenie, shadowElevation = 4.dp,
        modifier = modifier.heightIn(min = 48.dp)
            .clickable {
                // Setting okno is the only link from the pill to the dialog, so OknoPinuWindows
                // must be composed elsewhere for the tap to show anything. When
                // BlokadaWin.dostepny is false, the hint is shown through Sterowanie.pokaz and no
                // dialog opens.
                if (BlokadaWin.dostepny) BlokadaWin.okno = true
                else Sterowanie.pokaz(tr(
                    "PIN z telefonu włącza się na komputerze: ekran-blokady-wlacz.bat",
                    "PIN from the phone is turned on at the computer: ekran-blokady-wlacz.bat"), false, 4000L)
            },
        content = {
            Text(tr("PIN Windows", "Windows PIN"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = Kawa.tekst, fontWeight = FontWeight.Bold, maxLines = 1)
        })
}

@Composable
fun OknoPinuWindows() {
    // When okno turns false, this early return drops the dialog from composition, which fires the
    // onDispose below.
    if (!BlokadaWin.okno) return
    // Because the state is remembered inside this composable, each new opening starts with an
    // empty PIN.
    var pin by remember { mutableStateOf("") }
    val fr = remember { FocusRequester() }
    // Focus is requested once per opening so the numeric keyboard appears immediately. runCatching
    // keeps a failed focus request from crashing the dialog.
    LaunchedEffect(Unit) { runCatching { fr.requestFocus() } } // fokus od razu - klawiatura od razu
    // PIN znika z pamieci telefonu, gdy tylko zamknie sie okienko - z KAZDEJ drogi
    // (Wpisz, Anuluj, dotyk poza okienkiem).
    DisposableEffect(Unit) { onDispose { pin = "" } }
    // Covers back press and taps outside the dialog, closing it the same way as Anuluj.
    Dialog(onDismissRequest = { pin = ""; BlokadaWin.okno = false }) {
        Surface(shape = Wyglad.R_DUZY, color = Kawa.karta) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(tr("PIN Windows", "Windows PIN"),
                    color = Kawa.tekst, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(tr("Wpisze się na ekranie blokady komputera i zatwierdzi Enterem. Telefon go " +
                        "nigdzie nie zapisuje. Idzie przez Wi-Fi bez szyfrowania (jak PIN pilota); " +
                        "bezpieczniej przez Tailscale.",
                    "It is typed on the computer's lock screen and confirmed with Enter. The phone " +
                        "does not save it anywhere. It travels over Wi-Fi unencrypted (like the pilot " +
                        "PIN); Tailscale is safer."),
                    color = Kawa.tekstCichy, fontSize = 13.sp)
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it.filter { c -> c in '0'..'9' }.take(16) },
                    singleLine = true, modifier = Modifier.fillMaxWidth().focusRequester(fr)
                        .semantics { contentDescription = tr("PIN Windows", "Windows PIN") },
                    textStyle = TextStyle(
                        fontSize = 28.sp, letterSpacing = 6.sp, textAlign = TextAlign.Center),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done, autoCorrectEnabled = false),
                    keyboardActions = KeyboardActions(onDone = {
                        val p = pin.also { pin = "" }
                        BlokadaWin.wpisz(p) })
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    // Clears the PIN before hiding, matching onDismissRequest.
                    TextButton(onClick = { pin = ""; BlokadaWin.okno = false }) {
                        Text(tr("Anuluj", "Cancel"), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    }
                    // Same send sequence as the keyboard's Done action. The enabled flag stops an
                    // empty PIN from being sent through this button.
                    Button(onClick = {
                        val p = pin.also { pin = "" }
                        BlokadaWin.wpisz(p) }, enabled = pin.isNotEmpty()) {
                        Text(tr("Wpisz", "Type"), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
