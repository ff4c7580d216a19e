/*
 * Builds a scrollable screen of slider cards for TV volume, monitor brightness, night mode and
 * text size, each reading its value from Pilot and passing it to Liczba and PasekSuwaka. Tapping a
 * card header stores a title, icon name and description in one shared info state. When that state
 * is non-null, a KartaInfo popup shows it, and the popup's dismiss callback sets it back to null.
 * The equalizer row is left out for the "prosty" profile, and tapping it only opens the same
 * popup.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
internal fun Suwaki() {
    // One popup state is shared by every card, and null means no popup is shown. The triple holds
    // the title, icon name and description in that order, which must match the destructuring at
    // the bottom.
    var info by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Głośność telewizora
        Karta {
            NaglowekSuwaka("volume", tr("Głośność TV", "TV volume"),
                { info = Triple(tr("Głośność TV", "TV volume"), "volume",
                    tr("Głośność tego telewizora (ten sam co przycisk +/− i suwak na stronie pilota).",
                        "This TV's volume (the same as the +/− buttons and the slider on the remote's page).")) })
            // The raw value is passed as both arguments here, unlike the text-size card, which
            // passes a converted second value.
            Liczba(Pilot.glosnosc, Pilot.glosnosc)
            PasekSuwaka("vol", Pilot.glosnosc, Modifier.fillMaxWidth().height(48.dp))
        }

        // Brightness and night mode split this row evenly because each card has weight(1f).
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Jasność komputera
            Karta(
                Modifier.weight(1f).alpha(if (Pilot.jasnosc == null) 0.45f else 1f)
            ) {
                // The description is chosen when the header is tapped. A null Pilot.jasnosc both
                // dims the card to 0.45 alpha and switches the text to say the monitor can't
                // change brightness.
                NaglowekSuwaka("sun", tr("Jasność", "Brightness"),
                    { info = Triple(tr("Jasność", "Brightness"), "sun",
                        if (Pilot.jasnosc == null) tr("Ten monitor nie zmienia jasności.",
                            "This monitor can't change brightness.")
                        else tr("Jasność monitora komputera.", "Computer monitor brightness.")) })
                Liczba(Pilot.jasnosc)
                PasekSuwaka("bri", Pilot.jasnosc, Modifier.fillMaxWidth().height(48.dp))
            }
            // Tryb nocny
            Karta(Modifier.weight(1f)) {
                NaglowekSuwaka("moon", tr("Tryb nocny", "Night mode"),
                    { info = Triple(tr("Tryb nocny", "Night mode"), "moon",
                        tr("Cieplejszy ekran; wraca po wyłączeniu pilota.",
                            "A warmer screen; resets when the remote is off.")) })
                Liczba(Pilot.cieplo)
                PasekSuwaka("warm", Pilot.cieplo, Modifier.fillMaxWidth().height(48.dp))
            }
        }

        // Rozmiar tekstu
        Karta(Modifier.fillMaxWidth()) {
            NaglowekSuwaka("type", tr("Rozmiar tekstu", "Text size"),
                { info = Triple(tr("Rozmiar tekstu", "Text size"), "type",
                    tr("Tekst w Windows od 100 do 225%.", "Windows text from 100 to 225%.")) })
            // The second value converts the slider to a percentage as value × 1.25, rounded, plus
            // 100. For example, 0 gives 100, 100 gives 225, and 50 gives 62.5, which rounds to 63,
            // so 163.
            Liczba(Pilot.tekstRozm, ((Pilot.tekstRozm * 1.25).roundToInt() + 100))
            PasekSuwaka("tsz", Pilot.tekstRozm, Modifier.fillMaxWidth().height(48.dp))
        }

        // Equalizer — nie w profilu prostym
        if (Pilot.profil != "prosty") {
            // This row has no slider, and clicking it only fills the info state like the card
            // headers do.
            Row(
                Modifier.fillMaxWidth().height(60.dp)
                    .kosteczka(Kawa.karta, Wzor.karta)
                    .klikMedii { info = Triple("Equalizer", "sliders-horizontal",
                        tr("Na razie tylko na stronie pilota.", "Only on the remote's web page for now.")) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text("Equalizer", Modifier.weight(1f), color = Kawa.tekst,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Ik("chevron-right", Kawa.tekstCichy)
            }
        }
    }

    // podpowiedź
    info?.let { (tytul, ikona, opis) ->
        KartaInfo(tytul, { info = null }, tekst = opis) {
            // The icon name stored in the state is drawn large in the accent colour as the popup's
            // picture.
            Ik(ikona, Kawa.akcent, rozmiar = 72.dp)
        }
    }
}

// Karta jednego suwaka: tło kosteczki i 14 dp odstępu.
@Composable
private fun Karta(modifier: Modifier = Modifier, tresc: @Composable () -> Unit) {
    // Padding follows kosteczka, so the card background also covers the 14 dp inset.
    Column(modifier = modifier.kosteczka(Kawa.karta, Wzor.karta).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        tresc()
    }
}
