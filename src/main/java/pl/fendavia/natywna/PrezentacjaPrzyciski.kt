/*
 * Two private composables draw the page's tile buttons: a column holding an icon over a label, on
 * a rounded, filled background. The small one has a fixed height, can be disabled and can take a
 * long press. The large one fills its parent's height and is always active. Each picks one
 * foreground colour and passes it to both icon and label.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Mały przycisk strony: ikona + podpis. */
@OptIn(ExperimentalFoundationApi::class) // combinedClickable (klik + przytrzymanie)
@Composable
internal fun MalyPrzycisk(
    napis: String,
    ikona: String,
    mod: Modifier,
    czynny: Boolean = true,
    mocny: Boolean = false,
    dlugo: (() -> Unit)? = null,
    klik: () -> Unit,
) {
    // Disabled wins over emphasis: if czynny is false and mocny is true, the button still gets the
    // faded quiet colour.
    val kolor = when {
        !czynny -> Kawa.tekstCichy.copy(alpha = 0.45f)
        mocny -> Kawa.naAkcencie
        else -> Kawa.tekst
    }
    // When czynny is false, combinedClickable ignores both the click and the long press; a null
    // dlugo means no long-press action.
    Column(
        modifier = mod
            .height(58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                when {
                    // The accent fill needs both mocny and czynny; a disabled emphasised button
                    // gets the half-transparent card colour instead.
                    mocny && czynny -> Kawa.akcent
                    czynny -> Kawa.kartaMocna
                    else -> Kawa.kartaMocna.copy(alpha = 0.5f)
                },
            )
            .combinedClickable(enabled = czynny, onClick = klik, onLongClick = dlugo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ik(ikona, kolor, rozmiar = 20.dp)
        // The label is held to one line inside the fixed 58 dp height.
        Text(napis, color = kolor, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** Duży przycisk strony: jak mały, ale z większą ikoną i pogrubionym nagłówkiem. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun WielkiPrzycisk(
    napis: String,
    ikona: String,
    mocny: Boolean,
    mod: Modifier,
    klik: () -> Unit,
) {
    // With no disabled state here, the colour depends only on mocny.
    val kolor = if (mocny) Kawa.naAkcencie else Kawa.tekst
    // Unlike the small button's fixed 58 dp, the height comes from fillMaxHeight, so the parent
    // decides how tall the button is.
    Column(
        modifier = mod
            .fillMaxHeight()
            .clip(RoundedCornerShape(24.dp))
            .background(if (mocny) Kawa.akcent else Kawa.kartaMocna)
            .combinedClickableProsty(klik),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ik(ikona, kolor, rozmiar = 44.dp)
        Text(napis, color = kolor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
