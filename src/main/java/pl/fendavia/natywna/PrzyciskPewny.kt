/*
 * Wraps a wide button so that its action runs only after two presses: the first press arms it with
 * an accented confirmation label and icon, and the second runs the action. A keyed effect disarms
 * it three seconds after arming. Also provides translated on/off option pairs.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Przycisk z dwuklikiem („Na pewno?" / druga ikona). */
@Composable
fun PrzyciskPewny(
    napis: String, ikona: String? = Wyglad.ikonaNapisu(napis),
    modifier: Modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
    klik: () -> Unit,
) {
    // Keyed on napis, so changing the label drops a pending confirmation.
    var pewny by remember(napis) { mutableStateOf(false) }
    // Dwuklik wraca sam do stanu wyjściowego po 3 s.
    LaunchedEffect(pewny) { if (pewny) { delay(3000); pewny = false } }
    // The click clears the flag before calling klik, so the button is unarmed again after the
    // action.
    PrzyciskSzeroki(
        napis = if (pewny) tr("Na pewno?", "Sure?") else napis,
        ikona = if (pewny) "circle-help" else ikona,
        wl = pewny,
        modifier = modifier, klik = { if (pewny) { pewny = false; klik() } else pewny = true })
}

/** Opcje włącz/wyłącz. */
val WLWYL get() = listOf(true to tr("Wł.", "On"), false to tr("Wył.", "Off"))
