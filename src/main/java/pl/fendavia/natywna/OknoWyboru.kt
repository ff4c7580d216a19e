/*
 * Shows a full-screen dialog where the user picks a button slot: the slot goes to a waiting
 * acceptor, replaces the slot at a given position, or is added to or removed from the current
 * set's layout. OknoWyboru reads the shared Wybor object for the open flag, set, index and
 * acceptor. It keeps per-dialog state in remembered Compose state and passes that state down to
 * TrescWyboru. oknoWyboruWybierz applies a chosen slot, and oknoWyboruZamknij resets both Wybor
 * and the dialog state.
 * The small accessor functions only read or write the boolean and text states.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pl.fendavia.lacze.Slot

/** Okno wyboru przycisku dla bieżącego zestawu; otwierane przez [Wybor]. */
@Composable
fun OknoWyboru() {
    // Nothing is composed while Wybor.otwarte is false, and oknoWyboruZamknij sets it to false, so
    // the dialog disappears on the next recomposition.
    if (!Wybor.otwarte) return
    val zestaw = Wybor.zestaw
    // A null set counts as non-TV.
    val tv = zestaw != null && zestaw.tv
    val pisze = piszeZ(zestaw)
    val indeks = Wybor.indeks   // [i] = podmień, null = dodaj
    val prosty = Pilot.profil == "prosty"
    val info = remember { mutableStateOf(false) }
    val filtr = remember { mutableStateOf("") }
    val wyniki = remember { mutableStateListOf<String>() }
    val opis = remember { mutableStateOf("") }
    val dodaneWSesji = remember { mutableStateListOf<String>() }
    val potwierdzId = remember { mutableStateOf(false) }
    val komenda = remember { mutableStateOf("") }
    // Reading komenda.value here makes the dialog recompose whenever the typed command changes.
    val wpisana = komenda.value
    val tylkoWybor = remember { mutableStateOf(false) }
    // WyborKlaw is created once and remembered, with the command state and a callback that
    // switches the choose-only mode off.
    val klaw = remember { WyborKlaw(komenda) { ustawFlage3(tylkoWybor, false) } }
    Dialog(
        onDismissRequest = {
            // Cofnięcie najpierw zamyka tryb samego wyboru, dopiero potem całe okno.
            if (odczytajFlage3(tylkoWybor)) ustawFlage3(tylkoWybor, false)
            else oknoWyboruZamknij(dodaneWSesji, komenda, info, potwierdzId, tylkoWybor)
        },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Dotknięcie tła zamyka okno.
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { oknoWyboruZamknij(dodaneWSesji, komenda, info, potwierdzId, tylkoWybor) }
            ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Pusty klik na karcie, żeby dotknięcie karty nie zamykało okna.
            Surface(
                modifier = Modifier.safeDrawingPadding()
                    .padding(start = 6.dp, top = 14.dp, end = 6.dp, bottom = 6.dp).fillMaxSize()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
                shape = Wzor.karta,
                color = Kawa.tlo
            ) {
                // All state is passed down explicitly, so the content and oknoWyboruWybierz work on
                // the same instances that oknoWyboruZamknij clears.
                TrescWyboru(wpisana, tv, zestaw, pisze, dodaneWSesji, indeks, info, komenda, potwierdzId,
                    tylkoWybor, prosty, klaw, wyniki, filtr, opis)
            }
        }
    }
}

private fun odczytajFlage(state: MutableState<Boolean>) = state.value
private fun ustawFlage(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun odczytajTekst(state: MutableState<String>) = state.value
private fun odczytajTekst2(state: MutableState<String>) = state.value
private fun odczytajFlage2(state: MutableState<Boolean>) = state.value
private fun ustawFlage2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun odczytajFlage3(state: MutableState<Boolean>) = state.value
private fun ustawFlage3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Resets the shared Wybor fields and every piece of dialog state, so an acceptor or a session list
 * never carries over into the next opening.
 */
internal fun oknoWyboruZamknij(
    dodaneWSesji: SnapshotStateList<String>,
    komenda: MutableState<String>,
    info: MutableState<Boolean>,
    potwierdzId: MutableState<Boolean>,
    tylkoWybor: MutableState<Boolean>
) {
    Wybor.otwarte = false
    Wybor.dla = null
    ustawFlage(info, false)
    dodaneWSesji.clear()
    ustawFlage2(potwierdzId, false)
    komenda.value = ""
    ustawFlage3(tylkoWybor, false)
}

internal fun oknoWyboruWybierz(
    zestaw: Zestaw?,
    indeks: Int?,
    tv: Boolean,
    dodaneWSesji: SnapshotStateList<String>,
    komenda: MutableState<String>,
    info: MutableState<Boolean>,
    potwierdzId: MutableState<Boolean>,
    tylkoWybor: MutableState<Boolean>,
    slot: Slot
) {
    // When an acceptor is set, it overrides the layout logic entirely: the slot goes only to it,
    // and the dialog closes only if it returns true.
    val akceptuj = Wybor.dla
    if (akceptuj != null) {
        if (akceptuj(slot)) oknoWyboruZamknij(dodaneWSesji, komenda, info, potwierdzId, tylkoWybor)
        else Sterowanie.pokaz(tr("Ten przycisk tu nie pasuje", "This button doesn't fit here"), true)
        return
    }
    val u = ukladZ(zestaw)
    when {
        // Branches are tested in order, so u.dodaj runs only when neither replacing nor undoing
        // applies.
        indeks != null -> {
            // Podmiana przycisku na wskazanej pozycji.
            if (u.zastap(indeks, slot, tv)) {
                zapiszZ(zestaw)
                oknoWyboruZamknij(dodaneWSesji, komenda, info, potwierdzId, tylkoWybor)
            } else Sterowanie.pokaz(tr("Tu się nie zmieści", "It won't fit here"), true)
        }
        // Ponowne dotknięcie cofa dodanie: usuwa ostatnie wystąpienie przycisku z układu.
        slot.id in dodaneWSesji -> {
            val lista = u.lista(tv)
            // For example, ids [A, B, A] and slot A give i = 2, so the most recent copy is
            // removed.
            val i = lista.indexOfLast { it.id == slot.id }
            if (i >= 0 && u.usun(i, tv)) zapiszZ(zestaw)
            // The id leaves the session list even if removal failed, so the next tap on the same
            // slot tries to add it again.
            dodaneWSesji.remove(slot.id)
            ustawFlage2(potwierdzId, false)
        }
        // A successful add keeps the dialog open, so several buttons can be added in one session,
        // and each id is recorded so a second tap can undo it.
        u.dodaj(slot, tv) -> {
            zapiszZ(zestaw)
            Sterowanie.wibruj(10L)
            dodaneWSesji.add(slot.id)
            ustawFlage(info, false)
        }
        else -> ustawFlage2(potwierdzId, true)
    }
}
