/*
 * A cube button: a kosteczka surface with an icon, and a label when there is one. A tall button
 * puts the label under the icon, a low one beside it. active turns it to the accent colour,
 * czerwony to the error colour (a delete that asks first). A press shrinks it a little, unless
 * the user asked for less motion, and every tap gives a short buzz before akcja.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Przycisk-kostka: ikona i (gdy jest) podpis; wysoki — podpis pod ikoną, niski — obok. */
@Composable
fun PrzyciskKostka(
    etykieta: String?,
    ikona: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    wysokosc: Dp = 56.dp,
    czerwony: Boolean = false,
    akcja: () -> Unit,
) {
    val zrodlo = remember { MutableInteractionSource() }
    val wcisniety by zrodlo.collectIsPressedAsState()
    val skala by animateFloatAsState(if (wcisniety && !Opcje.mniejRuchu) 0.96f else 1f, label = "kostkaSkala")
    val tlo = when {
        czerwony -> Kawa.blad
        active -> Kawa.akcent
        else -> Kawa.kartaMocna
    }
    val neutralny = !czerwony && !active
    val kolor = if (neutralny) Mat.naKostce(Kawa.tekst) else Kawa.na(tlo)
    val mod = modifier.height(wysokosc)
        .graphicsLayer { scaleX = skala; scaleY = skala }
        .kosteczka(tlo, Wzor.przycisk(wysokosc), neutralny)
        .clickable(interactionSource = zrodlo, indication = null, role = Role.Button) {
            Sterowanie.wibruj(10); akcja()
        }
        .padding(horizontal = 8.dp)
    when {
        etykieta == null -> Box(mod, contentAlignment = Alignment.Center) {
            Ik(ikona, kolor, Modifier, wysokosc * 0.42f)
        }
        wysokosc >= 64.dp -> Column(mod, verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Ik(ikona, kolor, Modifier, 24.dp)
            NapisBezCiecia(etykieta, kolor, 13f, 9f, FontWeight.SemiBold)
        }
        else -> Row(mod, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically) {
            Ik(ikona, kolor, Modifier, 20.dp)
            NapisBezCiecia(etykieta, kolor, 14f, 9f, FontWeight.SemiBold)
        }
    }
}
