/*
 * Shows the app's action dialogs, each opened and closed through flags on Sterowanie. The "To
 * computer" dialog holds a local text buffer that is filled from Sterowanie.zTelefonu() or typed
 * by hand, then handed to Sterowanie.doKomputera. The sleep question clears its own flag and then
 * sends "uspij" through Sterowanie.komputer. SenOkno, ZasobyOkno and DzwiekOkno are called on every
 * recomposition, between these two dialogs.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Holds no state of its own apart from the dialog's text buffer, so whatever sets the Sterowanie
 * flags decides which dialog is on screen.
 */
@Composable
fun OknaAkcji() {
    // ── „Na komputer" ──
    if (Sterowanie.doKompOkno) {
        // Remembered inside the if branch, so the buffer leaves composition when doKompOkno turns
        // false, and reopening the dialog starts with an empty field.
        var tekst by remember { mutableStateOf("") }
        // A back press or other dismiss request clears the same flag as the ✕ button. Platform
        // width is turned off so the Box below can take the whole window.
        Dialog(
            onDismissRequest = { Sterowanie.doKompOkno = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,           // pełna szerokość ekranu
            ),
        ) {
            // Fills the window and pins the card to the top, 28 dp down with 12 dp side margins,
            // which leaves room below the card.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp, end = 12.dp, top = 28.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = Wzor.karta,
                    color = Kawa.karta,
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // The title takes weight 1f, so it fills whatever width the ✕ button
                        // leaves and the button stays at the right edge.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                tr("Na komputer", "To computer"),
                                color = Kawa.tekst,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = { Sterowanie.doKompOkno = false }) { Text("✕") }
                        }
                        // Pobranie tekstu z telefonu albo wysłanie go na komputer
                        Row(
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Replaces the buffer rather than appending to it, and keeps at most
                            // 20,000 characters. For example, a 25,000-character result keeps its
                            // first 20,000.
                            FilledTonalButton(
                                onClick = { tekst = Sterowanie.zTelefonu().take(20_000) },
                                modifier = Modifier.weight(1f),
                            ) { Text(tr("🎤 Z telefonu", "🎤 From phone")) }
                            // Enabled only while the buffer is non-empty, so an empty result from
                            // the phone keeps it disabled. It sends first and then closes the
                            // dialog, which also drops the buffer.
                            Button(
                                onClick = {
                                    Sterowanie.doKomputera(tekst)
                                    Sterowanie.doKompOkno = false
                                },
                                enabled = tekst.isNotEmpty(),
                                modifier = Modifier.weight(1f),
                            ) { Text(tr("📤 Wyślij", "📤 Send")) }
                        }
                        // Applies the same 20,000-character cap as the phone button, so typing or
                        // pasting can't push the buffer past it. The field grows from 90 dp up to
                        // 150 dp and scrolls after that.
                        OutlinedTextField(
                            value = tekst,
                            onValueChange = { tekst = it.take(20_000) },
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .heightIn(min = 90.dp, max = 150.dp),
                        )
                        Text(
                            tr(
                                "Tekst trafi do schowka komputera i od razu się wklei (Ctrl+V).",
                                "The text goes to the computer's clipboard and pastes right away (Ctrl+V).",
                            ),
                            color = Kawa.tekstCichy,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
        }
    }

    // ── Sen ──
    SenOkno()

    // ── Zasoby systemowe ──
    ZasobyOkno()

    // ── Historia dźwięków ──
    DzwiekOkno()

    // ── Pytanie o uśpienie komputera ──
    if (Sterowanie.uspijPytanie) {
        // This dialog keeps the platform's default width, unlike the "To computer" one, and
        // dismissing it only clears the question.
        Dialog(onDismissRequest = { Sterowanie.uspijPytanie = false }) {
            Surface(shape = Wzor.karta, color = Kawa.karta) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        tr("Uśpić komputer?", "Suspend the computer?"),
                        color = Kawa.tekst,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        tr(
                            "Komputer przejdzie w stan uśpienia (jak Win+X → Zamknij/Wyloguj → Uśpij).",
                            "The computer will go to sleep (like Win+X → Shut down/Sign out → Sleep).",
                        ),
                        color = Kawa.tekstCichy,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Both buttons have weight 1f, so they share the row equally after the 10 dp
                    // gap.
                    Row(
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Cancel only clears the flag and doesn't reach the computer.
                        TextButton(
                            onClick = { Sterowanie.uspijPytanie = false },
                            modifier = Modifier.weight(1f),
                        ) { Text(tr("Anuluj", "Cancel")) }
                        // The flag is cleared before komputer("uspij") is called, so the dialog leaves
                        // composition on the next recomposition no matter what that call does.
                        Button(
                            onClick = {
                                Sterowanie.uspijPytanie = false
                                Sterowanie.komputer("uspij")
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text(tr("💤 Uśpij", "💤 Sleep")) }
                    }
                }
            }
        }
    }
}
