/*
 * Handles the rows of the open windows and tabs list. A tap on a window row closes it if armed,
 * opens the tab browser if the window has tabs, or else brings it to the front. A long press opens
 * the window's menu through ScenyStan. WierszKarty draws one tab row: a tap selects the tab
 * through OtworzStan.karta and then runs the caller's callback, while the close button uses a
 * local confirmation flag that clears itself after three seconds.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.OtwKarta
import pl.fendavia.lacze.OtwOkno

/** stukniecie w wiersz okna: zamyka uzbrojone okno, inaczej otwiera przegladarke kart albo wyciaga okno na wierzch */
private fun stuknietoOkno(doZamkniecia: Boolean, okno: OtwOkno, stan: MutableState<Long>) {
    if (doZamkniecia) {
        // The shared state is cleared to 0 before the window is closed.
        stan.value = 0L
        OtworzStan.zamknij(okno)
    } else if (okno.karty) {
        OtworzStan.przegladarka(okno)
    } else {
        OtworzStan.naWierzch(okno)
    }
}

/** przytrzymanie wiersza okna: otwiera menu okna (i przenosi do niego karty, jesli okno je ma) */
internal fun przytrzymanoOkno(okno: OtwOkno, stan: MutableState<Long>) {
    Sterowanie.wibruj(20L)
    // The shared state is cleared before the menu window is set, as in the armed close path.
    stan.value = 0L
    ScenyStan.menuOkno = okno
    if (okno.karty) {
        OtworzStan.kartyDoMenu(okno)
    }
}

@Composable
fun WierszKarty(k: OtwKarta, poStuknieciu: () -> Unit = {}) {
    // Keyed on both k and poStuknieciu, so the lambda is rebuilt only when the tab or the callback
    // changes.
    val stuk = remember(k, poStuknieciu) {
        {
            OtworzStan.karta(k)
            poStuknieciu()
        }
    }
    // Read through updated state, so the row modifier calls the newest lambda even if it kept an
    // older one.
    val aktualnyStuk by rememberUpdatedState(stuk)
    // potwierdzenie zamkniecia karty; samo gasnie po 3 s
    var pewny by remember(k.karta) { mutableStateOf(false) }
    // Restarts whenever pewny changes, so clearing it early cancels the pending 3000 ms wait.
    LaunchedEffect(pewny) {
        if (pewny) {
            delay(3000L)
            pewny = false
        }
    }
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .background(
                if (pewny) Kawa.blad else if (k.aktywna) Kawa.kartaMocna else Kawa.karta,
                Wyglad.R_MALY
            )
            .stukIPrzytrzymanie(k, { aktualnyStuk() }, null)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (k.aktywna) "\u25cf" else "\u25cb",
            color = if (pewny) Kawa.naKolorze else Kawa.akcent,
            fontSize = 14.sp
        )
        Text(
            if (pewny) tr("Zamkn\u0105\u0107 kart\u0119?", "Close tab?") else k.tytul,
            modifier = Modifier.weight(1f),
            color = if (pewny) Kawa.naKolorze else Kawa.tekst,
            fontSize = 14.sp,
            fontWeight = if (!k.aktywna && !pewny) FontWeight.Normal else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Box(
            Modifier.size(46.dp).stukIPrzytrzymanie("x:" + k.karta, {
                // With the option on, the first tap only arms and a second tap within 3 s closes;
                // with it off, one tap closes.
                if (Opcje.pytajZamkniecie && !pewny) {
                    Sterowanie.wibruj(15L)
                    pewny = true
                } else {
                    pewny = false
                    OtworzStan.karta(k, true)
                }
            }, null),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "\u2715",
                color = if (pewny) Kawa.naKolorze else Kawa.blad,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
