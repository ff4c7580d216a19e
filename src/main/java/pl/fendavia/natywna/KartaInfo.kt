/*
 * The info popup of settings, media and the clipboard: a card over a dim background with a picture
 * slot (an icon or an animation), a title, the explaining text and an OK button. IkonaInfo is the
 * small "i" that opens such a card.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** Karta informacji: obrazek, tytuł, objaśnienie i „OK”; zamyka ją [zamknij] (też „wstecz”). */
@Composable
fun KartaInfo(tytul: String, zamknij: () -> Unit, tekst: String, obrazek: @Composable () -> Unit) {
    Dialog(onDismissRequest = zamknij) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 560.dp).kosteczka(Kawa.karta, Wzor.karta)
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(140.dp), contentAlignment = Alignment.Center) { obrazek() }
            Text(tytul, color = Kawa.tekst, fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(tekst, color = Kawa.tekstCichy, fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
            PrzyciskKostka("OK", "check", Modifier.fillMaxWidth(), active = true, wysokosc = 48.dp, akcja = zamknij)
        }
    }
}

/** Mała ikona „i” otwierająca kartę informacji. */
@Composable
fun IkonaInfo(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.size(36.dp).clip(CircleShape)
            .clickable(onClickLabel = tr("Informacja", "Info"), role = Role.Button) { Sterowanie.wibruj(8); onClick() },
        contentAlignment = Alignment.Center,
    ) { Ik("info", Kawa.tekstCichy, Modifier, 18.dp) }
}
