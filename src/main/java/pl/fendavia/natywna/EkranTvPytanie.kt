/*
 * Shows the dialogs for sending the computer screen to a TV display, choosing which one from the
 * current EkranTv state. While sending runs and the panel flag is set, the control panel is shown.
 * Otherwise a proposal appears only when logged in, a display is proposed and nothing is running
 * yet. The panel reads the frame rate and picture quality from EkranTv on each composition and
 * hands choices back through wybierzKlatki and wybierzJakosc.
 */
package pl.fendavia.natywna

import android.hardware.display.DisplayManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import pl.fendavia.lacze.EkranTvDane

/** Komunikaty i panel samej funkcji: propozycja, aktywnosc na TV, panel podkrecenia. */
@Composable
fun EkranTvPytanie() {
    // The panel check comes before the proposal check, so the two dialogs never appear together.
    if (EkranTv.panel && EkranTv.dziala) { EkranTvPanel(); return }
    // Propozycja tylko przy zalogowanym komputerze, gdy jest wskazany ekran, a przesylanie jeszcze nie dziala.
    if (!Pilot.zalogowany || EkranTv.propozycja == null || EkranTv.dziala) return
    val ctx = LocalContext.current
    // propozycja is used as a display id for DisplayManager.getDisplay. Any exception or missing
    // display gives null, and the name is cut to 40 characters, so an empty result simply drops
    // the name sentence from the text.
    val nazwa = try {
        EkranTv.propozycja?.let {
            ctx.getSystemService(DisplayManager::class.java)?.getDisplay(it)?.name
        }
    } catch (e: Exception) { null }?.take(40).orEmpty()
    // Tapping outside and the No button both call EkranTv.nie, so they behave the same.
    AlertDialog(
        onDismissRequest = { EkranTv.nie() },
        title = { Text(tr("Ekran w telewizji", "Screen on TV")) },
        text = {
            Text((if (nazwa.isEmpty()) "" else tr("Ekran: $nazwa. B\u0119dzie na nim wida\u0107 ca\u0142y ekran komputera.",
                "Screen: $nazwa. It will show your whole computer screen.") + "\n\n") +
                tr("Telefon zostanie pilotem, a na telewizorze b\u0119dzie obraz i d\u017awi\u0119k komputera, tak\u017ce gdy przejdziesz do innej aplikacji. Wy\u0142\u0105czysz w powiadomieniu.",
                    "The phone stays a remote and the TV shows the computer with sound, even when you switch apps. Turn it off in the notification."))
        },
        confirmButton = { TextButton({ EkranTv.wlacz(ctx) }) { Text(tr("Wy\u015blij na TV", "Send to TV")) } },
        dismissButton = { TextButton({ EkranTv.nie() }) { Text(tr("Nie", "No")) } },
    )
}

/** Panel podczas wyswietlania na telewizorze: plynnosc i jakosc obrazu. */
@Composable
private fun EkranTvPanel() {
    val ctx = LocalContext.current
    // Only 15, 30 or 60 gets a marker, so any other stored frame rate leaves all three buttons
    // unmarked.
    val kl = EkranTv.klatki
    val auto = EkranTv.jakosc
    val ladny = EkranTvDane.ladny(auto)
    AlertDialog(
        onDismissRequest = { EkranTv.panel = false },
        title = { Text(tr("Ekran jest na TV", "Screen is on TV")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(tr("P\u0142ynno\u015b\u0107", "Smoothness"))
                Row {
                    TextButton({ EkranTv.wybierzKlatki(ctx, 15) }) { Text(znak(kl == 15, "15")) }
                    TextButton({ EkranTv.wybierzKlatki(ctx, 30) }) { Text(znak(kl == 30, "30")) }
                    TextButton({ EkranTv.wybierzKlatki(ctx, 60) }) { Text(znak(kl == 60, tr("60 klatek", "60 frames"))) }
                }
                // The picture row is shown only when jakosc is non-null. "auto" marks Auto,
                // "niska" or "bardzo_niska" marks Lighter, and Nicer follows EkranTvDane.ladny, so
                // more than one option can be marked at once.
                auto?.let {
                    Text(tr("Obraz", "Picture"))
                    Row {
                        TextButton({ EkranTv.wybierzJakosc(ctx, null, true) }) { Text(znak(auto == "auto", "Auto")) }
                        TextButton({ EkranTv.wybierzJakosc(ctx, false) }) { Text(znak(auto == "niska" || auto == "bardzo_niska", tr("L\u017cejszy", "Lighter"))) }
                        TextButton({ EkranTv.wybierzJakosc(ctx, true) }) { Text(znak(ladny, tr("\u0141adniejszy", "Nicer"))) }
                    }
                }
                Text(tr("30 klatek jest spokojniejsze dla projektor\u00f3w. \u0141adniejszy obraz bierze wi\u0119cej Wi-Fi i mignie przy zmianie.",
                    "30 frames is easier on projectors. The nicer picture uses more Wi-Fi and blinks when you switch."))
            }
        },
        confirmButton = { TextButton({ EkranTv.wylacz(ctx) }) { Text(tr("Wy\u0142\u0105cz", "Turn off")) } },
        dismissButton = { TextButton({ EkranTv.panel = false }) { Text(tr("Zamknij", "Close")) } },
    )
}

/**
 * Prefixes a filled circle to the label of the selected option, for example znak(true, "30") gives
 * "● 30", while unselected labels stay unchanged.
 */
private fun znak(z: Boolean, s: String) = if (z) "\u25cf $s" else s
