/*
 * Builds the start screen's Compose UI: a scene row, tiles for open windows with that window's
 * cards below, then favorite and most-used app tiles. Data flows from the shared OtworzStan object
 * into the lists and tiles, and taps call back into OtworzStan or the Otworz facade. Only local
 * state is the close-confirmation marker, which a timed effect clears after three seconds. Every
 * tile, window or app, is drawn by Kafel.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.Otworz

/** Ekran startowy: sceny, otwarte okna (z kartami), ulubione i najczęściej używane. */
@Composable
internal fun Poczatek(modifier: Modifier) {
    // The map is rebuilt only when the pozycje list itself changes, and associateBy keeps the last
    // entry when two positions share an id.
    val pozycjeWgId = remember(OtworzStan.pozycje) { OtworzStan.pozycje.associateBy { it.id } }
    val ulubione = Otworz.ulubione(OtworzStan.pozycje, OtworzStan.ulubione)
    // Asks for at most 8 entries; favorites are passed in, presumably so they can be set apart
    // from the most-used list.
    val najczestsze = Otworz.najczestsze(OtworzStan.pozycje, OtworzStan.uzycia, OtworzStan.ulubione, 8)
    // Okno czekające na potwierdzenie zamknięcia (0 = żadne).
    val zamykane = remember { mutableStateOf(0L) }
    var doZamkniecia by zamykane
    // The effect is keyed on the marker, so each new value restarts the timer. Setting window 42
    // and then window 7 gives window 7 a full three seconds.
    LaunchedEffect(doZamkniecia) {
        if (doZamkniecia != 0L) {
            delay(3000L)
            doZamkniecia = 0L
        }
    }
    // The whole start screen scrolls vertically as one column, and each section below appears only
    // when its list is non-empty.
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        RzadScen()
        if (OtworzStan.okna.isNotEmpty()) {
            Naglowek2(tr("Otwarte teraz", "Open now"))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                for (okno in OtworzStan.okna) {
                    // A window with no id, or with an id missing from the positions, gets a tile
                    // without an icon.
                    val pozycja = okno.id?.let { pozycjeWgId[it] }
                    // Only the tile whose window number equals the marker shows the "Close?" text
                    // and the highlighted background.
                    val pytaj = doZamkniecia == okno.okno
                    Kafel(
                        okno.nazwa,
                        pozycja?.let { OtworzStan.ikona(it) },
                        Modifier.width(78.dp),
                        if (pytaj) tr("Zamknąć?", "Close?") else okno.nazwa,
                        pytaj,
                        {
                            // Tapping a tile that is waiting for confirmation cancels the pending
                            // close instead of switching to it.
                            if (pytaj) doZamkniecia = 0L
                            else OtworzStan.przelacz(okno)
                        },
                        {
                            // The window menu (and its cards) clears any pending confirmation so no
                            // other tile stays in the "Close?" state.
                            przytrzymanoOkno(okno, zamykane)
                        },
                        {
                            // With confirmation enabled, the first request only vibrates and marks
                            // the window. A second request while marked, or any request with the
                            // option off, closes it.
                            if (Opcje.pytajZamkniecie && !pytaj) {
                                Sterowanie.wibruj(15L)
                                doZamkniecia = okno.okno
                            } else {
                                doZamkniecia = 0L
                                OtworzStan.zamknij(okno)
                            }
                        }
                    )
                }
            }
            val kartyOkna = OtworzStan.kartyOkna
            // Cards appear only while their window is still open and no scene menu is showing, so
            // a stale kartyOkna left after a close draws nothing.
            if (kartyOkna != null && ScenyStan.menuOkno == null && OtworzStan.okna.any { it.okno == kartyOkna }) {
                if (OtworzStan.kartyInfo.isNotEmpty()) {
                    Text(OtworzStan.kartyInfo, color = Kawa.tekstCichy, fontSize = 13.sp)
                }
                for (karta in OtworzStan.karty) {
                    WierszKarty(karta)
                }
            }
        }
        if (ulubione.isNotEmpty()) {
            Naglowek2(tr("Ulubione", "Favorites"))
            Siatka(ulubione)
        }
        if (najczestsze.isNotEmpty()) {
            Naglowek2(tr("Najczęstsze", "Most used"))
            Siatka(najczestsze)
        }
    }
}

/**
 * Row of saved scenes above the start screen: a tap runs the scene, a long press opens it in the
 * editor, and the last chip starts a new scene while fewer than 12 exist.
 */
@Composable
private fun RzadScen() {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (s in ScenyStan.sceny) {
            Text(
                s.nazwa, color = Kawa.naAkcencie, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                modifier = Modifier.background(Kawa.akcent, RoundedCornerShape(50))
                    .stukIPrzytrzymanie("scena:${s.id}", { ScenyStan.uruchom(s.id) },
                        { Sterowanie.wibruj(20); ScenyStan.edytowana = s })
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
        Text(
            if (ScenyStan.sceny.isEmpty()) tr("+ Scena", "+ Scene") else "+",
            color = Kawa.tekst, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.background(Kawa.karta, RoundedCornerShape(50))
                .clickable { ScenyStan.nowa() }
                .padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}
