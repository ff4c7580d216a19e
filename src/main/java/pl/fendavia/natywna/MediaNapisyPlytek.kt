/*
 * Turns remote-control tile labels into short or English texts and icons, and provides a
 * live-typing field that mirrors its text on the controlled device through Sterowanie. The field
 * remembers what it has already sent. On each edit it sends backspaces for the characters that
 * changed and then only the new tail.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp

/**
 * Long labels, including those with the ‹ and › arrows, get a Polish and English pair passed to
 * tr. Every other label goes through trPlytka, which in English mode translates the labels it
 * knows and leaves the rest in Polish.
 */
internal fun krotkiNapis(napis: String): String = when (napis) {
    "Następny odcinek" -> tr("Odcinek", "Episode")
    "Poprz." -> tr("Poprzedni", "Previous")
    "\u2039 Audio" -> tr("Audio", "Audio"); "Następny film" -> tr("Następny", "Next")
    "Nast." -> tr("Następny", "Next"); "Audio \u203a" -> tr("Audio", "Audio")
    "\u2039 Napisy" -> tr("Napisy", "Subtitles"); "Napisy \u203a" -> tr("Napisy", "Subtitles")
    else -> trPlytka(napis)
}

@Composable
internal fun IkonaPlytki(napis: String, kolor: Color, rozmiar: Dp) {
    // Play and Pause share one drawn icon whose state flag is true only for "Pauza". The early
    // return skips the named-icon lookup below.
    if (napis == "Pauza" || napis == "Graj") { IkonaGrajPauza(napis == "Pauza", kolor, rozmiar); return }
    // Nazwana ikona; brak w mapie → zastępcza (strzałka), błąd → kółko z krzyżykiem.
    val nazwa = Wyglad.ikonaPlytki(napis) ?: if (napis == "Błąd") "circle-x" else "chevrons-right"
    Ik(nazwa, kolor, rozmiar = rozmiar)
}

/** Etykiety narzędzi pilota tłumaczone na EN (proste, angielskim w stylu apki). Nieznane zostają po polsku. */
fun trPlytka(pl: String): String = if (Jezyk.en) when (pl) {
    "Graj" -> "Play"; "Pauza" -> "Pause"; "Wycisz" -> "Mute"
    "Poprz." -> "Prev."; "Nast." -> "Next"; "Wróć" -> "Back"; "Napisy" -> "Subtitles"
    "Następny odcinek" -> "Next episode"
    "Następny film" -> "Next movie"
    "\u2039 Napisy" -> "\u2039 Subtitles"; "Napisy \u203a" -> "Subtitles \u203a"
    "Błąd" -> "Error"
    else -> pl                      // Pozostałe etykiety — bez zmian.
} else pl

// ---------------------------------------------------------------------------------------------
// Pole "Wpisz na żywo" — tłumaczenie diffem (nie wysyła po literze; pokrywa poprawki autocorrect)
// ---------------------------------------------------------------------------------------------

internal fun przelaczSwiecenie(id: String) { if (id in MediaStan.swieci) MediaStan.swieci.remove(id) else MediaStan.swieci.add(id) }

@Composable
internal fun PoleNaZywo(podpowiedz: String, koniec: () -> Unit) {
    // This holds the text already sent to the device. Each edit is diffed against it, so it is
    // overwritten only after the keys and text have gone out.
    var tekst by remember { mutableStateOf("") }
    val fokus = remember { FocusRequester() }
    // runCatching keeps a failed focus request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { fokus.requestFocus() } }   // fokus od razu po wejściu
    // Example: with "kot" already sent and "kos" typed, the shared prefix is 2, so one backspace
    // is sent and then "s". An autocorrect that replaces a whole word is handled the same way.
    OutlinedTextField(
        value = tekst,
        onValueChange = { nowyRaw ->
            val nowy = nowyRaw.take(200).replace("\n", "")          // 200 znaków; Enter nie jest wstawiany
            var pref = 0
            while (pref < tekst.length && pref < nowy.length && tekst[pref] == nowy[pref]) pref++
            val usun = minOf(tekst.length - pref, 200)
            repeat(usun) { Sterowanie.keys(listOf("backspace")) }   // ×N backspace
            Sterowanie.tekst(nowy.substring(pref))                  // tylko różnica
            tekst = nowy
        },
        modifier = Modifier.fillMaxWidth().focusRequester(fokus),
        placeholder = { Text(podpowiedz) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { Sterowanie.keys(listOf("enter")); koniec() }),
    )
}
