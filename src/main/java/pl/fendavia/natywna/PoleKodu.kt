/*
 * Draws the widgets for typing a short code: a row of one box per character, a labelled tappable
 * field, and an on-screen numeric keypad. None of them keeps the typed text. The keypad only
 * reports presses through its cyfra and kasuj callbacks. The caller owns the string, changes it,
 * and passes it back to PoleKodu or PoleCyfr, which just render it and forward taps. Colours come
 * from Kawa and corner shapes from Wyglad.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Wiersz pól kodu — po jednym kwadraciku na znak, z akcentowaną ramką pola,
 *  w które trafi następny znak. */
@Composable
fun PoleKodu(kod: String, blad: Boolean, modifier: Modifier = Modifier, dlugosc: Int = 6,
             /** czy pole dostaje akcentowaną ramkę na następnym znaku */
             aktywne: Boolean = true, opis: String = tr("Kod 6 cyfr", "6-digit code"),
             klik: (() -> Unit)? = null) {
  // Merging descendants makes screen readers announce the whole row as one node, reading opis plus
  // the current code, or the "empty" word when kod is blank. The row becomes a clickable button
  // only when klik is given.
  Row(
    modifier.semantics(mergeDescendants = true) { contentDescription = "$opis: ${kod.ifEmpty { tr("puste", "empty") }}" }
      .then(if (klik != null) Modifier.clickable(role = Role.Button, onClick = klik) else Modifier),
    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
  ) {
    for (i in 0 until dlugosc) {
      // Slots past the end of kod get null and show empty text, so a shorter code leaves trailing
      // boxes blank.
      val znak = kod.getOrNull(i)
      // Marks the single slot the next character will land in. With dlugosc 6 and kod "123", only
      // slot 3 is marked. Once kod has 6 or more characters, no slot is marked, and characters
      // past dlugosc are never drawn.
      val wypelnione = i == kod.length.coerceAtMost(dlugosc - 1) && kod.length < dlugosc   // to pole ma dostać znak
      // akcentowana ramka tylko gdy pole jest aktywne
      val ramka = when { blad -> Kawa.blad; wypelnione && aktywne -> Kawa.akcent; else -> Kawa.linia }
      Box(
        Modifier.size(width = 44.dp, height = 56.dp).background(Kawa.karta, Wyglad.R_MALY)
          .border(if (wypelnione && aktywne || blad) 2.dp else 1.dp, ramka, Wyglad.R_MALY),
        contentAlignment = Alignment.Center
      ) { Text(znak?.toString().orEmpty(), color = Kawa.tekst, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
    }
  }
}

/** Pole z etykietą nad spodem, klikalne jako przycisk. */
@Composable
fun PoleCyfr(
  tekst: String,
  podpis: String,
  aktywne: Boolean,
  modifier: Modifier = Modifier,
  klik: () -> Unit
) {
  // The caption sits above the box. Only the box is clickable, and it passes podpis as the click
  // label for accessibility.
  Column(modifier, Arrangement.Top, Alignment.Start) {
    Text(podpis, Modifier.padding(start = 6.dp, bottom = 4.dp), color = Kawa.tekstCichy, fontSize = 13.sp)
    Box(
      Modifier.fillMaxWidth().height(52.dp).background(Kawa.karta, Wyglad.R_MALY)
        .border(if (aktywne) 2.dp else 1.dp, if (aktywne) Kawa.akcent else Kawa.linia, Wyglad.R_MALY)
        .clickable(onClickLabel = podpis, role = Role.Button, onClick = klik).padding(horizontal = 14.dp),
      contentAlignment = Alignment.CenterStart
    ) {
      Text(tekst, color = Kawa.tekst, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
  }
}

/** Klawiatura cyfrowa w barwie `wyspa`. `wlaczona` = blokada klawiszy; `klawisz` = wysokość
 *  klawisza; `kropka` = klawisz '.' w dolnym rzędzie. Dwa warianty tła klawiszy to napis
 *  z alfą nałożony na barwę wyspy. */
@Composable
fun KlawiaturaCyfr(modifier: Modifier = Modifier, cyfra: (Char) -> Unit, kasuj: () -> Unit,
                   kropka: Boolean = false, wlaczona: Boolean = true, klawisz: Dp = 54.dp) {
  // Key colours are the label colour at 14% or 26% opacity blended onto wyspa, so keys are tinted
  // toward the island colour. The stronger mix marks the '.' and delete keys.
  val wyspa = Kawa.wyspa
  val napis = if (Kawa.ciemny) Kawa.tekst else Kawa.wyspaTekst          // kontrast na barwie wyspy
  val klawZwykle = napis.copy(alpha = 0.14f).compositeOver(wyspa)
  val klawAkcent = napis.copy(alpha = 0.26f).compositeOver(wyspa)

  Column(
    modifier.fillMaxWidth().background(wyspa, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
      .navigationBarsPadding().padding(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 6.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Each digit key gets weight 1f, so the three keys split the row evenly.
    for (wiersz in listOf("123", "456", "789")) {
      // max-width rzędu → na szerokim ekranie rzędy nie rozciągają się po całej szerokości
      Row(Modifier.widthIn(max = 480.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        wiersz.forEach { c ->
          KlawiszCyfry(c.toString(), Modifier.weight(1f).height(klawisz), klawZwykle, napis, wlaczona) { cyfra(c) }
        }
      }
    }
    Row(Modifier.widthIn(max = 480.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // Without the '.' key, an empty weighted Box holds its column, so 0 and delete stay aligned
      // under 8 and 9.
      if (kropka) KlawiszCyfry(".", Modifier.weight(1f).height(klawisz), klawAkcent, napis, wlaczona) { cyfra('.') }
      else Box(Modifier.weight(1f))
      KlawiszCyfry("0", Modifier.weight(1f).height(klawisz), klawZwykle, napis, wlaczona) { cyfra('0') }
      // Ikony.ik looks up the "delete" icon. If it returns null, the key falls back to drawing the
      // ⌫ text. The key calls kasuj instead of cyfra.
      KlawiszCyfry("⌫", Modifier.weight(1f).height(klawisz), klawAkcent, napis, wlaczona, ikona = "delete",
        opis = tr("Skasuj", "Delete"), klik = kasuj)
    }
  }
}

@Composable
private fun KlawiszCyfry(
  napis: String, modifier: Modifier, tlo: Color, kolor: Color,
  wlaczona: Boolean, ikona: String? = null, opis: String = napis,
  klik: () -> Unit
) {
  // The heightIn minimum keeps keys at least 46dp tall even when a smaller klawisz is passed. When
  // wlaczona is false, the background alpha is halved and clickable is disabled, so taps neither
  // call wibruj nor reach klik.
  Box(
    modifier.heightIn(min = 46.dp).clip(RoundedCornerShape(12.dp))
      .background(if (wlaczona) tlo else tlo.copy(alpha = tlo.alpha * 0.5f))
      .clickable(enabled = wlaczona, role = Role.Button, onClickLabel = opis,
        onClick = { Sterowanie.wibruj(8); klik() }),
    contentAlignment = Alignment.Center
  ) {
    val ik = if (ikona != null) Ikony.ik(ikona) else null
    // The icon gets opis as its content description, while a text key relies on its label and
    // onClickLabel.
    if (ik != null) Icon(ik, opis, Modifier.size(26.dp), tint = kolor)
    else Text(napis, color = if (wlaczona) kolor else kolor.copy(alpha = 0.5f), fontSize = 26.sp, fontWeight = FontWeight.Medium)
  }
}
