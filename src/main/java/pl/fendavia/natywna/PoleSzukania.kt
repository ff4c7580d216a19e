/*
 * Shows a search field for one Serwis and starts a search from it. The query text lives in
 * MediaStan.poleQ, not in local state. The search key, the button and the Enter hook stored in
 * MediaStan.poleEnter all call the same start routine, which clears the field, shows a short
 * notice and calls MediaStan.otworz. In compact mode no field is drawn, but the Enter hook is
 * still installed.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Serwis

@Composable
internal fun PoleSzukania(serwis: Serwis, compact: Boolean) {
    // A null poleQ is shown as empty text.
    val q = MediaStan.poleQ ?: ""
    fun start() {
        // Read at call time: the hook may hold an older start than the last typed text.
        val t = (MediaStan.poleQ ?: "").trim()
        if (t.isEmpty()) return
        // Compact mode resets the query to null; the full field resets it to an empty string.
        MediaStan.poleQ = if (compact) null else ""
        Sterowanie.pokaz(tr("Szukam: ", "Searching: ") + t.take(40), ms = 1500L)
        // On failure the query is put back only while the field is still "", so text typed since
        // then is kept. In compact mode poleQ is null, so nothing is restored.
        MediaStan.otworz(serwis, t) { ok -> if (!ok && MediaStan.poleQ == "") MediaStan.poleQ = t }
    }

    val focusReq = remember { FocusRequester() }
    // Po wejściu przenieś fokus do pola wpisywania (tylko gdy pole jest pokazane).
    if (!compact) {
        LaunchedEffect(Unit) { runCatching { focusReq.requestFocus() } }
    }
    // Hook Enter w MediaStan uruchamia szukanie. Przez State — callback widzi zawsze najświeższą wersję.
    val startLok by rememberUpdatedState(::start)
    // Keyed on Unit, so the hook is set only once. It still runs the newest start through
    // startLok.
    DisposableEffect(Unit) {
        MediaStan.poleEnter = { startLok() }
        onDispose { }
    }
    if (!compact) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Each edit is capped at 200 characters before it is stored.
            OutlinedTextField(
                value = q,
                onValueChange = { MediaStan.poleQ = it.take(200) },
                modifier = Modifier.weight(1f).focusRequester(focusReq),
                placeholder = { Text(serwis.szukaj ?: "") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { start() }),
            )
            Row(Modifier.height(52.dp)) {
                MalyPrzycisk("Szukaj", Modifier.width(84.dp)) { start() }
            }
        }
    }
}
