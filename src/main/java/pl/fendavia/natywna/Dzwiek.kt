/*
 * A dialog that lists the computer's audio outputs, drawn entirely from DzwiekStan's observable
 * fields. It is composed only while DzwiekStan.okno is true, and it starts a list fetch each time
 * it appears. A row tap goes to DzwiekStan.wybierz. Its callbacks change lista, komunikat, zly or
 * okno, which recomposes this dialog or removes it, and dismissing the dialog just clears okno.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import pl.fendavia.lacze.Urzadzenie
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pl.fendavia.lacze.Dzwiek

/** Okno „Dźwięk" — wybór wyjścia audio komputera. */
@Composable
fun DzwiekOkno() {
    // Returning here drops the dialog from composition. The next time okno turns true, the effect
    // below enters again and refetches.
    if (!DzwiekStan.okno) return
    // Keyed on Unit, so it runs once per appearance of the dialog, not on every recomposition.
    LaunchedEffect(Unit) { DzwiekStan.pobierz() }
    Dialog(onDismissRequest = { DzwiekStan.okno = false }) {
        Column(
            Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(PanelZirytu)
                .padding(vertical = 14.dp),
        ) {
            Text(tr("Dźwięk", "Sound"), color = TytulZirytu, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 18.dp, bottom = 10.dp))
            val lista = DzwiekStan.lista
            // With no entries, komunikat fills the body instead. This covers the loading text set
            // by otworz as well as fetch errors.
            if (lista.isEmpty()) {
                Text(DzwiekStan.komunikat, color = TrescZirytu, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 22.dp))
            } else Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                lista.forEach { u ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { DzwiekStan.wybierz(u) }
                            .padding(horizontal = 18.dp, vertical = 12.dp)
                            .semantics { contentDescription = opisUrzadzenia(u) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                            Ik(ikonaUrzadzenia(u), TytulZirytu, rozmiar = 24.dp)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) lets the name take the remaining width, which keeps the check
                        // icon pinned at the row's end even for two-line names.
                        Text(nazwaUrzadzenia(u), color = TrescZirytu, fontSize = 14.5.sp,
                            modifier = Modifier.weight(1f), maxLines = 2)
                        // Marks the output the computer reports as active. Tapping that row only
                        // closes the dialog.
                        if (u.aktywne) Ik("check", Rose, rozmiar = 22.dp)
                    }
                }
                // Shows the status under a non-empty list, such as the text left by a failed
                // switch, in Rose when zly is set.
                if (DzwiekStan.komunikat.isNotEmpty()) {
                    Text(DzwiekStan.komunikat, color = if (DzwiekStan.zly) Rose else Zawias, fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                }
            }
        }
    }
}

/** Barwy okna: panel i napisy z motywu, róż dla aktywnego wyjścia i błędów. */
private val PanelZirytu: Color get() = Kawa.karta
private val TytulZirytu: Color get() = Kawa.tekst
private val TrescZirytu: Color get() = Kawa.tekst
private val Zawias: Color get() = Kawa.tekstCichy
private val Rose = Color(0xFFE0607E)

/** Nazwa wyjścia w dwóch liniach: „Głośniki (Realtek Audio)” → „Głośniki” i pod nią „Realtek Audio”. */
private fun nazwaUrzadzenia(u: Urzadzenie): String {
    val i = u.nazwa.indexOf(" (")
    if (i <= 0 || !u.nazwa.endsWith(")")) return u.nazwa
    return u.nazwa.substring(0, i) + "\n" + u.nazwa.substring(i + 2, u.nazwa.length - 1)
}

/** Ikona po nazwie wyjścia: słuchawki, ekran (HDMI, monitor, TV) albo głośnik. */
private fun ikonaUrzadzenia(u: Urzadzenie): String {
    val n = u.nazwa.lowercase()
    return when {
        listOf("słuchawk", "headphone", "headset").any { it in n } -> "audio-lines"
        listOf("hdmi", "monitor", "display", "tv").any { it in n } -> "monitor"
        else -> "volume-2"
    }
}

/** Opis dla czytnika ekranu: pełna nazwa i to, czy wyjście gra teraz. */
private fun opisUrzadzenia(u: Urzadzenie): String =
    u.nazwa + if (u.aktywne) tr(", aktywne", ", active") else ""
