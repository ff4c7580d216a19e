/*
 * Builds the scrollable settings card for presentation mode, where every control reads its current
 * value straight from Opcje and writes the new value back to it. Each change is also persisted
 * through Opcje.zapisz under a key named after the field, with numbers stored as Double and
 * switches as Boolean. Sliders split the work: their value callback only clamps and updates Opcje,
 * while the storage write is handed to SuwakUst as poZmianie. The lupa switch is the one control
 * that does not touch Opcje itself and goes through Sterowanie.lupaUstaw instead. The caller
 * supplies onPomoc, which runs when the help button is tapped.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Prezentacja
import pl.fendavia.lacze.Rysunek

@Composable
internal fun UstawieniaPrezentacji(onPomoc: () -> Unit) {
    // verticalScroll comes before padding, so the 14dp inset scrolls along with the content
    // instead of staying fixed at the card edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Kawa.kartaMocna)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Prompter z notatkami zamiast pada", color = Kawa.tekst, fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            Switch(
                checked = Opcje.prezPrompter,
                onCheckedChange = { v -> Opcje.prezPrompter = v; Opcje.zapisz("prezPrompter", v) },
                colors = SwitchDefaults.colors(checkedTrackColor = Kawa.akcent),
            )
        }
        // The font-size slider is shown only while the prompter is on. Turning the prompter off
        // hides the slider but leaves prezLitery and its stored value unchanged.
        if (Opcje.prezPrompter) {
            Text("Rozmiar liter: ${Opcje.prezLitery}", color = Kawa.tekst, fontSize = 15.sp)
            // toInt truncates rather than rounds, and coerceIn keeps the result inside the slider
            // range. For example, 59.7 becomes 59 and stays 59, while any value past 60 is pinned
            // to 60.
            SuwakUst(
                Opcje.prezLitery.toFloat(),
                { v ->
                    Opcje.prezLitery = v.toInt().coerceIn(16, 60)
                },
                zakres = 16f..60f,
                koniec = { Opcje.zapisz("prezLitery", Opcje.prezLitery.toDouble()) },
            )
        }
        Text("Czułość lasera: ${Opcje.prezCzulosc}°", color = Kawa.tekst, fontSize = 15.sp)
        // This slider follows the same clamp-then-save pattern as the font-size slider, limited to
        // 5–45 degrees. A drag ending at 12.9 stores 12.
        SuwakUst(
            Opcje.prezCzulosc.toFloat(),
            { v ->
                Opcje.prezCzulosc = v.toInt().coerceIn(5, 45)
            },
            zakres = 5f..45f,
            koniec = { Opcje.zapisz("prezCzulosc", Opcje.prezCzulosc.toDouble()) },
        )
        Text("Laser zaczyna", color = Kawa.tekst, fontSize = 15.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps a stored Boolean to its label. The tile whose value equals
            // prezOdSrodka is highlighted, so exactly one of the two is ever selected.
            for ((wartosc, opis) in listOf(true to "Od środka", false to "Tam, gdzie był")) {
                val wybrany = Opcje.prezOdSrodka == wartosc
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (wybrany) Kawa.akcent else Kawa.karta)
                        .combinedClickableProsty {
                            Opcje.prezOdSrodka = wartosc
                            Opcje.zapisz("prezOdSrodka", wartosc)
                        }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        opis,
                        color = if (wybrany) Kawa.naAkcencie else Kawa.tekst,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // This hint explains the degree value on the sensitivity slider above.
        Text(
            "Mniej stopni = szybszy laser.",
            color = Kawa.tekstCichy,
            fontSize = 13.sp,
        )
        Text("Pisak", color = Kawa.tekst, fontSize = 15.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Opcje.prezKolor stores the position i in PISAK_KOLORY, not the colour itself. Each
            // PISAK_KOLORY entry is in turn an index into Rysunek.KOLORY, which is where the
            // swatch gets its colour.
            for ((i, kolor) in Prezentacja.PISAK_KOLORY.withIndex()) {
                val wybrany = Opcje.prezKolor == i
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (wybrany) Kawa.akcent else Kawa.karta)
                        .combinedClickableProsty {
                            Opcje.prezKolor = i
                            Opcje.zapisz("prezKolor", i.toDouble())
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The palette entries carry no alpha, so force full opacity.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color(Rysunek.KOLORY[kolor].toLong() or 0xff000000L)),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Thickness is also stored as an index. The preview dot grows 6dp per step, so index 0
            // draws 6dp, 1 draws 12dp and 2 draws 18dp inside the 36dp circle.
            for (i in Prezentacja.PISAK_GRUBOSCI.indices) {
                val wybrany = Opcje.prezGrubosc == i
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (wybrany) Kawa.akcent else Kawa.karta)
                        .combinedClickableProsty {
                            Opcje.prezGrubosc = i
                            Opcje.zapisz("prezGrubosc", i.toDouble())
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size((6 + i * 6).dp)
                            .clip(CircleShape)
                            .background(if (wybrany) Kawa.naAkcencie else Kawa.tekst),
                    )
                }
            }
        }
        // Tapping this button calls the caller's onPomoc directly. It changes no options.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Kawa.karta)
                .combinedClickableProsty(onPomoc)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(
                "Jak działa laser i pisak",
                color = Kawa.tekst,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lupa (dwa palce na padzie)", color = Kawa.tekst, fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            // The switch shows Opcje.lupa, but changing it is left entirely to
            // Sterowanie.lupaUstaw, so the displayed state follows whatever value that call leaves
            // in Opcje.lupa.
            Switch(
                checked = Opcje.lupa,
                onCheckedChange = { v ->
                    Sterowanie.lupaUstaw(v, false)
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Kawa.akcent),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kreski znikają po zmianie slajdu", color = Kawa.tekst, fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            // Switching this on or off only updates prezCzysc and stores it, like the prompter
            // switch.
            Switch(
                checked = Opcje.prezCzysc,
                onCheckedChange = { v -> Opcje.prezCzysc = v; Opcje.zapisz("prezCzysc", v) },
                colors = SwitchDefaults.colors(checkedTrackColor = Kawa.akcent),
            )
        }
        // The width of this spacer has no effect in a Column. It adds one more 6dp spacedBy gap
        // below the last row.
        Spacer(Modifier.width(1.dp))
    }
}
