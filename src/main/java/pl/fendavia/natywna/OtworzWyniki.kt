/*
 * Shows a scrollable list of items that can be opened, one row per result followed by a row that
 * searches Google for the query. Wyniki builds each row through Wiersz and reads shared state from
 * OtworzStan: open windows, favourites, browser name and icons. Tapping a row opens the item, and
 * a long press vibrates and opens its menu.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.OtwPozycja

/**
 * Lays out one row at a fixed 56 dp height: icon, name, then an optional short note on the right.
 */
@Composable
private fun Wiersz(
    nazwa: String, dopisek: String, ikona: @Composable () -> Unit,
    klucz: Any, stuk: () -> Unit, przytrzymanie: (() -> Unit)?,
) {
    // Latest callbacks, read only when the gesture fires
    val aktualnyStuk by rememberUpdatedState(stuk)
    val aktualnePrzytrzymanie by rememberUpdatedState(przytrzymanie)
    // When przytrzymanie is null, the long-press lambda calls nothing.
    Row(
        Modifier.fillMaxWidth().height(56.dp).background(Kawa.karta, Wyglad.R_MALY)
            .stukIPrzytrzymanie(klucz, { aktualnyStuk() }, { aktualnePrzytrzymanie?.invoke() })
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ikona()
        // weight(1f) gives the name all the leftover width, so the note keeps its space and a long
        // name ends in an ellipsis.
        Text(nazwa, color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // An empty note draws no second text at all.
        if (dopisek.isNotEmpty()) Text(dopisek, color = Kawa.tekstCichy, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
internal fun Wyniki(q: String, wyniki: List<OtwPozycja>, modifier: Modifier) {
    val okna = OtworzStan.okna
    // Collects the non-null ids of open windows into a set, rebuilt only when okna changes, so
    // each row's check is a set lookup.
    val otwarteIds = remember(okna) { OtworzStan.okna.mapNotNull { it.id }.toSet() }
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        wyniki.forEach { p ->
            val dopisek = when {
                p.id in otwarteIds -> tr("otwarte", "open")
                // Site rows add " · " and the browser name only when a browser name is set.
                p.rodzaj == "strona" -> tr("strona", "site") +
                        (if (OtworzStan.przegladarka.isNotEmpty()) " · ${OtworzStan.przegladarka}" else "")
                p.id in OtworzStan.ulubione -> tr("przypięte", "pinned")
                else -> ""
            }
            Wiersz(p.nazwa, dopisek, { IkonaPozycji(p.nazwa, OtworzStan.ikona(p), 40.dp) },
                p.id, stuk = { OtworzStan.otworz(p) },
                przytrzymanie = { Sterowanie.wibruj(20); ScenyStan.menuDla = p })
        }
        // Always the last row. The label shows the trimmed query cut to 60 characters, while
        // google() receives the full query q.
        Wiersz(tr("Szukaj w Google: „", "Search Google: „") + q.trim().take(60) + "”", "",
            { IkonaGoogle(24.dp) },
            "google", stuk = { OtworzStan.google(q) }, przytrzymanie = null)
    }
}
