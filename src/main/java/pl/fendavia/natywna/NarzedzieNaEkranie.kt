/*
 * Draws the tool chosen in Sterowanie.narzedzie over the whole remote screen: Otwórz, the
 * presentation, drawing, Boards, the games list and the games, the FPS controller and the number
 * pad. Every tool closes by clearing narzedzie. PowerPowrot is the small pill that takes the user
 * back to Boards after "type here" or "mouse here" sent them to the pad.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Narzędzie z Sterowanie.narzedzie na całym ekranie; puste — nic. */
@Composable
fun NarzedzieNaEkranie() {
    val n = Sterowanie.narzedzie
    if (n.isEmpty()) return
    val zamknij = { Sterowanie.narzedzie = "" }
    when (n) {
        "otworz" -> Box(Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding().padding(10.dp)) {
            BackHandler { zamknij() }
            EkranOtworz(zamknij)
        }
        "prezentacja" -> EkranPrezentacja { PrezStan.zamknijOkno(); zamknij() }
        "rysuj" -> EkranRysuj { Sterowanie.rysujZamknij(); zamknij() }
        "power" -> EkranPower(zamknij)
        "gry" -> WyborGier(zamknij)
        "skoki" -> SkokiSterownik(zamknij)
        "desk" -> DeskSterownik(zamknij)
        "boberbomb" -> BombSterownik(zamknij)
        "bitwa" -> BitwaSterownik(zamknij)
        "kontroler" -> EkranKontroleraFps(zamknij)
        "graKomp" -> {
            // Przytrzymanie w sterowniku przenosi grę na telefon; wyjście z niej wraca do sterownika.
            var naTelefonie by remember { mutableStateOf(false) }
            if (naTelefonie) GraBobr { naTelefonie = false }
            else HopSterownik(zamknij) { naTelefonie = true }
        }
        "num" -> Box(Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding().padding(10.dp)) {
            BackHandler { zamknij() }
            KlawiaturaNum(zamknij)
        }
    }
}

/**
 * Bober Pad „cyfry”: klawisze 0–9, przecinek, kasowanie i Enter wysyłane na komputer jak z
 * klawiatury numerycznej, plus Zamknij.
 */
@Composable
private fun KlawiaturaNum(zamknij: () -> Unit) {
    val rzedy = listOf(
        listOf("7", "8", "9"),
        listOf("4", "5", "6"),
        listOf("1", "2", "3"),
        listOf(",", "0", "⌫"),
    )
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Cyfry", "Numbers"), Modifier.weight(1f), color = Kawa.tekst, fontSize = 19.sp,
                fontWeight = FontWeight.Bold)
            MalyPrzycisk(tr("Zamknij", "Close"), Modifier.padding(vertical = 2.dp), wl = true,
                ikona = Wyglad.ikonaNapisu("Zamknij")) { zamknij() }
        }
        for (rzad in rzedy) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (k in rzad) KlawiszNum(k, Modifier.weight(1f)) {
                    Sterowanie.keys(listOf(when (k) { "⌫" -> "backspace"; "," -> "comma"; else -> k }), "num")
                }
            }
        }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            KlawiszNum("Enter", Modifier.weight(1f)) { Sterowanie.keys(listOf("enter"), "num") }
        }
    }
}

@Composable
private fun KlawiszNum(napis: String, modifier: Modifier, klik: () -> Unit) {
    Box(
        modifier.fillMaxSize().clip(RoundedCornerShape(18.dp)).background(Kawa.karta)
            .clickable { Sterowanie.wibruj(8); klik() },
        contentAlignment = Alignment.Center,
    ) {
        Text(napis, color = Kawa.tekst, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    }
}

/** Pigułka powrotu do Boards, widoczna na pilocie po „pisz tu” / „mysz tu” z Boards. */
@Composable
fun PowerPowrot(modifier: Modifier) {
    if (!PowerStan.wroc || Sterowanie.narzedzie.isNotEmpty()) return
    Row(
        modifier.clip(RoundedCornerShape(50)).background(Kawa.akcent)
            .clickable { Sterowanie.wibruj(10); PowerStan.powrot() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Ik("arrow-left", Kawa.naAkcencie, rozmiar = 18.dp)
        Text(tr("Wróć do Boards", "Back to Boards"), color = Kawa.naAkcencie, fontSize = 14.sp,
            fontWeight = FontWeight.Bold)
    }
}
