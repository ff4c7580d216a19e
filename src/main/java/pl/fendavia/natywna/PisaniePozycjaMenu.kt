/*
 * Renders one tappable menu entry that highlights while pressed and runs its callback on release,
 * and maps Polish button labels to English when Jezyk.en is set.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PozycjaMenu(s: String, klik: () -> Unit) {
    // w drives the pressed background, and rememberUpdatedState lets the long-lived pointer loop
    // call the newest klik without being restarted.
    var w by remember { mutableStateOf(false) }; val ku = rememberUpdatedState(klik)
    // The loop restarts only when s changes; per event it clears w once no pointer is pressed,
    // sets w on any down, and calls klik on any up, so press then release gives w true, then false
    // with one click.
    Box(modifier = Modifier.height(46.dp).widthIn(min = 48.dp)
        .background(if (w) Kawa.kartaMocna else Color.Transparent, Wyglad.R_MALY)
        .pointerInput(s) { awaitPointerEventScope { while (true) { val z = awaitPointerEvent(); if (z.changes.all { !it.pressed }) { w = false }; if (z.changes.any { it.changedToDown() }) w = true; if (z.changes.any { it.changedToUp() }) ku.value() } } }
        .padding(horizontal = 13.dp), contentAlignment = Alignment.Center) { Text(s, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

/* Zamienia polską etykietę przycisku na angielską, gdy włączony jest język angielski;
 * nieznane etykiety wracają bez zmian. */
fun etykieta(napis: String): String {
    // Matches must be exact, and both the short "Na komp." and the full "Na komputerze" give "On
    // computer".
    if (Jezyk.en) when (napis) {
        "Cofnij" -> return "Undo"; "Kopiuj" -> return "Copy"; "Wklej" -> return "Paste"; "Wytnij" -> return "Cut"
        "Wyślij" -> return "Send"; "Anuluj" -> return "Cancel"; "Wyczyść" -> return "Clear"; "Usuń" -> return "Delete"
        "Wszystko" -> return "Select all"; "Szukaj" -> return "Search"; "Zaznacz" -> return "Select"
        "Zeruj" -> return "Reset"; "Otwórz" -> return "Open"; "Zamknij" -> return "Close"
        "Słowo" -> return "Word"; "Na komp." -> return "On computer"; "Na komputerze" -> return "On computer"
        "Koniec" -> return "End"; "Początek" -> return "Start"
    }
    return napis
}
