/*
 * Builds the TV mode screen from PoleTv, BokTv and ZakladkiTv, arranged as a row in landscape or a
 * column in portrait depending on the poziom flag from the caller. In both layouts PoleTv is
 * weighted, so it gets whatever space the fixed-size siblings leave. Each piece receives the same
 * Boolean as poziom.
 */
package pl.fendavia.natywna

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Shared top-level corner shape, so every recomposition passes the same instance to wysuwane.
 */
private val KSZ_WYSPY = RoundedCornerShape(26.dp)

/** Układ trybu TV: w poziomie boki, pole i zakładki obok siebie; w pionie pole nad zakładkami. */
@Composable
fun TrybTvUklad(poziom: Boolean) {
  // Przycisk „Pisz”: klawiatura telefonu nad układem pisze na telewizorze.
  Box(Modifier.fillMaxSize()) {
    if (poziom) {
        // krajobraz
        Row(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When Tv.przegladarka is true, the left side panel is dropped and its width goes to
            // PoleTv.
            if (!Tv.przegladarka) {
                BokTv(Modifier.width(88.dp).fillMaxHeight(), false)
            }
            // Fixed widths are measured first: 88+92+72 plus three 8dp gaps is 276dp. Without the
            // left panel it is 92+72 plus two gaps, or 180dp. The weighted field takes the rest.
            PoleTv(Modifier.weight(1f).fillMaxHeight(), true)
            BokTv(Modifier.width(92.dp).fillMaxHeight(), true)
            ZakladkiTv(Modifier.width(72.dp).fillMaxHeight(), true)
        }
    } else {
        // postawa
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The tabs reserve 64dp of height plus 8dp of top padding, 72dp in total, and the
            // field fills the remaining height.
            PoleTv(Modifier.weight(1f).fillMaxWidth(), false)
            ZakladkiTv(Modifier.padding(top = 8.dp).fillMaxWidth().height(64.dp), false)
        }
    }
    if (Tv.pisz) {
        DisposableEffect(Unit) {
            KlawBober.cel = Tv.klawCel
            onDispose { if (KlawBober.cel === Tv.klawCel) KlawBober.cel = null }
        }
        KlawiaturaBober(Modifier.align(Alignment.BottomCenter).fillMaxWidth())
    }
  }
}

/** Zjada zdarzenia wskaźnika, zanim dotrą do elementów pod spodem. */
private fun Modifier.bezPada(): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        // The Initial pass runs from parent to children, so descendants only ever see consumed
        // changes. The loop ends only when the pointerInput coroutine is cancelled.
        while (true) { awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() } }
    }
}

/*
 * Lays out the TV-mode remote screen as overlapping layers in one Box: a full-size pad surface, a
 * top strip, an optional volume slider, an optional arrow field and a bottom strip. The top and
 * bottom strips write their measured heights into gornaFala and dolnaFala. The logo, slider and
 * arrow field use those heights as padding, so they sit between the strips. Both heights start at
 * 0.dp, so the first layout ignores the strips and recomposes once measurements arrive. Flags read
 * from Tv decide which layers exist, and a frame loop ticks Tv.gesty while the screen is shown.
 */
/** Pole trybu TV z natywnym padem ([Mat.padowy]): logo, pas gorny i dolny, suwak glosu i strzalki. */
@Composable
private fun PoleTv(modifier: Modifier, poziom: Boolean) {
  val density = LocalDensity.current
  // Wysokosci gornego i dolnego pasa, mierzone po ulozeniu.
  var gornaFala by remember { mutableStateOf(0.dp) }
  var dolnaFala by remember { mutableStateOf(0.dp) }
  // Browser mode always wins, so the arrow field never appears there even when padTryb is
  // "strzalki".
  val strzalki = Tv.padTryb == "strzalki" && !Tv.przegladarka
  // False only in landscape outside the browser, where the top strip is not drawn and the layers
  // below fall back to fixed top insets.
  val poleA = !(poziom && !Tv.przegladarka)

  // Co ramke przekazuje takt do obslugi gestow.
  LaunchedEffect(Unit) { while (true) { withFrameNanos { }; Tv.gesty.tyk() } }

  Box(modifier) {
    // SRODEK: pad z materialem; poza trybem strzalek obsluguje dotyk i swiatlo palca
    Box(
      Modifier.fillMaxSize().padMaterial(Mat.padowy(), Wyglad.R_DUZY)
        .then(if (!strzalki) Modifier.swiatloPalca(Mat.swiatlo).pointerInput(Unit) { dotykTv() } else Modifier),
    ) {
      // Tlo padu i logo, odsuniete od pasow
      if (!strzalki) {
        PadMaterTlo(false)
        ZnakTv(Modifier.align(Alignment.Center)
          .padding(
            top = if (poleA) gornaFala else 0.dp,
            bottom = dolnaFala)
          .padding(horizontal = if (poziom) 0.dp else 20.dp)
          .fillMaxSize(if (poziom) 0.74f else 0.64f), wPadzie = true)
      }
    }

    // GORNY PAS: pasek przegladarki albo przyciski ze strzalka; mierzy swoja wysokosc
    if (poleA) Column(
      Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(8.dp).onGloballyPositioned { gornaFala = with(density){ it.size.height.toDp() } },
      verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (Tv.przegladarka) {
          PasekPrzegladarki(Modifier.fillMaxWidth())
        } else {
        WyspaPrzyciskowTv(Modifier.fillMaxWidth(), false, true)
        StrzalkaTv(false)
        }
    }

    // BOCZNY PAS: suwak glosu z lewej, miedzy pasami
    val glosSuwak = Tv.glosSuwak
    // The top inset clears the top strip plus a gap, e.g. gornaFala 60dp gives 84dp; in landscape
    // the bottom inset is fixed instead of following the bottom strip.
    if (glosSuwak) SuwakTv(Modifier.align(Alignment.CenterStart).padding(start = 10.dp)
      .padding(top = if (poleA) gornaFala + 24.dp else 14.dp, bottom = if (poziom) 14.dp else dolnaFala + 28.dp)
      .width(40.dp).fillMaxHeight())

    // Tryb strzalek: pole strzalek miedzy pasami
    if (strzalki) BoxWithConstraints(Modifier.fillMaxSize()
      .padding(start = if (glosSuwak) 58.dp else 12.dp,
               top = if (poleA) gornaFala + 4.dp else 12.dp, end = 12.dp,
               bottom = if (poziom) 72.dp else dolnaFala + 8.dp),
      contentAlignment = Alignment.Center) { DetentorTvStrzalki(Modifier.fillMaxSize()) }

    // DOLNY PAS: przelacznik padu, a w pionie przyciski ze strzalka; mierzy swoja wysokosc
    Column(
      Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).onGloballyPositioned { dolnaFala = with(density){ it.size.height.toDp() } },
      verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In browser mode in landscape the Column has no children, so dolnaFala measures only its
        // 16dp of padding.
        if (!Tv.przegladarka) PrzelacznikPadu(Modifier.padding(bottom = if (poziom) 6.dp else 14.dp))
        if (!poziom) Box(Modifier.fillMaxWidth()) {
          WyspaPrzyciskowTv(Modifier.fillMaxWidth(), true, false)
          // The negative offset raises the arrow 20dp above the top edge of the button island it
          // sits on.
          Box(Modifier.align(Alignment.TopEnd).padding(end = 18.dp).offset(y = (-20).dp)) { StrzalkaTv(true) }
        }
    }
  }
}

/*
 * Draws a beaver mark and an island of buttons for TV mode. ZnakTv picks the gold or regular icon
 * and lettering drawables from Opcje.motyw and computes one shared colour and alpha for both
 * layers. WyspaPrzyciskowTv creates a Zestaw keyed on dol and provides it, with localNeutralne set
 * to true, to an animated column holding an optional NaglowekTv and PrzyciskiNadPadem.
 */

/** Znak bobra (ikona i napis) w kolorze zależnym od motywu. */
@Composable
private fun ZnakTv(modifier: Modifier, mocniej: Boolean = true, wPadzie: Boolean = false) {
    val zloto = Opcje.motyw == "zloty"
    val bazowy =
        lerp(Mat.padowy().ikona.copy(alpha = 1f), Kawa.padZnak, Kawa.padZnakSila)
    // For example, logoAlfa 0.5, padZnakSila 0.2 and mocniej false give 0.5 × 1.2 × 0.8 = 0.48.
    val alfa = Mat.logoAlfa * (1f + Kawa.padZnakSila) * if (mocniej) 1f else 0.8f
    val ikonaZasob =
        if (zloto) R.drawable.pad_bobr_zloty_samob else R.drawable.pad_bobr_samob
    val napisZasob =
        if (zloto) R.drawable.pad_bobr_zloty_napis else R.drawable.pad_bobr_napis

    if (wPadzie) {
        // W padzie obie warstwy dostają modyfikator wywołującego bezpośrednio.
        ZnakMat(ikonaZasob, modifier, bazowy, alfa, false)
        ZnakMat(napisZasob, modifier, bazowy, alfa, false)
        return
    }
    // Poza padem ikona i napis nakładają się w jednym Boxie.
    Box(modifier, Alignment.TopStart) {
        // With matchParentSize both layers take the Box's size and overlap rather than set it.
        ZnakMat(ikonaZasob, Modifier.matchParentSize(), bazowy, alfa, false)
        ZnakMat(napisZasob, Modifier.matchParentSize(), bazowy, alfa, false)
    }
}

/** Wyspa przycisków, opcjonalnie z nagłówkiem nad nimi. */
@Composable
private fun WyspaPrzyciskowTv(
    modifier: Modifier,
    dol: Boolean,
    naglowek: Boolean,
) {
    // Keyed on dol only, so the Zestaw is rebuilt only when the island's attachment changes, not
    // when naglowek toggles.
    val zestaw = remember(dol) { Zestaw(tv = true, dol = dol) }
    val podpowiedz = if (dol) Tv.otwDol else Tv.otwGora
    CompositionLocalProvider(
        LocalZestaw provides zestaw,
        LocalNeutralne provides true,
    ) {
        Column(
            modifier = modifier
                .animateContentSize(tween(260)) // animowana zmiana wysokości wyspy
                .wysuwane(KSZ_WYSPY)
                .bezPada()
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (naglowek)
                NaglowekTv(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                )
            // When the flag for this edge is set, the row limit becomes 99; otherwise the buttons
            // stay in one row.
            PrzyciskiNadPadem(Modifier.fillMaxWidth(), maxRzedow = if (podpowiedz) 99 else 1)
        }
    }
}

/*
 * Draws the fold arrow for one TV panel, reading and flipping the open flags shared on Tv.
 */
// Arrow that folds the lower or upper TV panel in and out. It is hidden when the panel
// has at most one row; a tap flips the panel's open state and gives a short vibration.
@Composable
private fun StrzalkaTv(dol: Boolean) {
    // The row count is asked with the inverse of Opcje.klodka, so changing that option can show or
    // hide the arrow.
    val ile = Tv.uklad.ileRzedow(dol, !Opcje.klodka)
    if (ile <= 1) return // jeden rząd nie ma co się wysuwać
    val otw = if (dol) Tv.otwDol else Tv.otwGora
    Box(
        Modifier.size(64.dp, 32.dp).clickable {
            if (dol) Tv.otwDol = !Tv.otwDol else Tv.otwGora = !Tv.otwGora
            Sterowanie.wibruj(10)
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(strzalkaWysuwana(Modifier.size(40.dp, 22.dp)), contentAlignment = Alignment.Center) {
            // The arrow points down when the open flag equals dol: an open lower panel (true,
            // true) and a closed upper one (false, false) both show chevron-down.
            val jestWewn = (otw == dol)
            Ik(
                if (jestWewn) "chevron-down" else "chevron-up",
                Mat.teraz(Kawa.padTlo).ikona, Modifier, 16.dp,
            )
        }
    }
}

/*
 * Draws the TV screen's header row: an edit toggle and a padlock toggle, plus a TV icon and name
 * in the vertical layout. The padlock flag lives in Opcje and is saved, while edit mode lives in
 * Sterowanie. Locking forces edit mode off, and the edit button will not toggle while locked, so
 * this row never leaves both on.
 */
// Header row with the edit and padlock toggle buttons; in the vertical layout
// it also shows the TV icon and name.
@Composable
private fun NaglowekTv(modifier: Modifier, pion: Boolean = true) {
    val kawa = Mat.teraz(Kawa.padTlo)
    // When true, active buttons use the Opcje.pastylkaR radius instead of full rounding.
    val kwadrat = Opcje.wyspaKsztalt == "kwadrat"
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        data class Przycisk(
            val ikona: String,
            val aktywna: Boolean,
            val klik: () -> Unit
        )
        val przyciski = listOf(
            Przycisk("pencil", Sterowanie.edycja) {
                /**
                 * While the padlock is on, pressing edit only shows a message and edit mode stays
                 * unchanged.
                 */
                if (Opcje.klodka) Sterowanie.pokaz(tr("Układ zablokowany kłódką", "Layout locked with the padlock"))
                else Sterowanie.edycja = !Sterowanie.edycja
            },
            Przycisk(if (Opcje.klodka) "lock" else "lock-open", Opcje.klodka) {
                // The flag is flipped before saving, so the new value is stored under "klodka".
                // Turning the lock on also clears edit mode.
                Opcje.klodka = !Opcje.klodka
                Opcje.zapisz("klodka", Opcje.klodka)
                if (Opcje.klodka) Sterowanie.edycja = false
                Sterowanie.pokaz(
                    if (Opcje.klodka) tr("Przyciski zablokowane", "Buttons locked")
                    else tr("Przyciski odblokowane", "Buttons unlocked")
                )
            }
        )
        // Each button is 46dp wide in the vertical layout and 36dp otherwise. It gets the capsule
        // background only when active, and it vibrates for 10 before running its action.
        przyciski.forEach { p ->
            Box(
                Modifier
                    .size(width = if (pion) 46.dp else 36.dp, height = 40.dp)
                    .then(if (p.aktywna) Modifier.kapsula(kawa, if (kwadrat) Opcje.pastylkaR else Wyglad.R_PELNY) else Modifier)
                    .clip(Wyglad.R_PELNY)
                    .clickable { Sterowanie.wibruj(10); p.klik() },
                Alignment.Center
            ) {
                Ik(p.ikona, kolor = if (p.aktywna) kawa.aktywna else kawa.ikona, rozmiar = 20.dp)
            }
        }
        if (pion) {
            // The weighted spacer pushes the icon and name to the end of the row.
            Spacer(Modifier.weight(1f))
            Ik("tv", kolor = kawa.ikona, rozmiar = 16.dp)
            Text(
                nazwaTelewizora(),
                Modifier.padding(start = 6.dp, end = 10.dp),
                color = kawa.ikona,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

// nazwa telewizora wg marki
private fun nazwaTelewizora(): String = when (Tv.marka) {
    "lg" -> tr("Telewizor LG", "LG TV")
    "sam", "atv" -> "Mi Box"
    else -> tr("Telewizor", "TV")
}

/*
 * Draws a two-option switch between touchpad mode and arrow-button mode. Each option is marked as
 * selected by comparing its key with Tv.padTryb. Clicking the other option vibrates and passes its
 * key to Tv.ustawPad.
 */
/** Dwa przycisko-zakładki Pad / Przyciski, każda wysoka na 48dp.
 *  Aktywna = kapsuła materiału, nieaktywna bez tła. */
@Composable
private fun PrzelacznikPadu(modifier: Modifier) {
    // The colours come from one material. Its aktywna colour tints the selected tab and its ikona
    // colour tints the other.
    val mater = Mat.teraz(Kawa.padTlo)
    // (klucz, ikona, etykieta)
    val opcje = listOf(Triple("touchpad", "mouse-pointer", tr("Pad", "Pad")), Triple("strzalki", "krzyzak", tr("Przyciski", "Buttons")))
    Row(
        modifier = modifier.obudowa(mater, Wyglad.R_PELNY)
            .bezPada()
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // If Tv.padTryb matches neither "touchpad" nor "strzalki", both tabs are shown unselected
        // and both respond to clicks.
        opcje.forEach { (klucz, ikona, etykieta) ->
            val wybrany = Tv.padTryb == klucz
            // The click lambda below is remembered with wybrany and klucz as keys, so it is
            // rebuilt whenever the selection changes.
            val akcent = if (wybrany) mater.aktywna else mater.ikona
            // Kliknięcie w już wybraną zakładkę nic nie robi.
            val klik = remember(wybrany, klucz) { { if (!wybrany) { Sterowanie.wibruj(10); Tv.ustawPad(klucz) } } }
            // The clip comes before clickable, so the ripple stays inside the rounded shape.
            // Padding comes after clickable, so the padded area also takes clicks.
            Row(
                Modifier
                    .height(48.dp)
                    .then(if (wybrany) Modifier.kapsula(mater, Wyglad.R_PELNY) else Modifier)
                    .clip(Wyglad.R_PELNY)
                    .clickable(onClick = klik)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ik(ikona, akcent, rozmiar = 20.dp)
                Text(etykieta, color = akcent, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

/*
 * Draws a round remote-control pad: a shaded disc holding four arrow keys that send UP, DOWN, LEFT
 * and RIGHT, and a centre key that sends ENTER, labelled OK, set in a darker recess. Every shade
 * comes from Kawa colours, blended more or less strongly depending on whether the card colour is
 * dark.
 */
// Round directional pad: four arrow keys around a centre OK key.
@Composable
private fun KrzyzakOkragly(diameter: Dp) {
    val material = Mat.teraz(Kawa.padTlo)
    // Dark means card luminance below 0.5, which switches every blend below, e.g. the highlight
    // takes 5% white on a dark card but 25% on a light one.
    val dark = Kawa.karta.luminance() < 0.5f
    val gora = lerp(Kawa.kartaMocna, Color.White, if (dark) 0.05f else 0.25f)
    val srodek = Kawa.karta
    // The edge colour is the card blended 35% towards black when dark, 10% when light.
    val dol = lerp(Kawa.karta, Color.Black, if (dark) 0.35f else 0.10f)
    Box(
        modifier = Modifier
            .size(diameter)
            .shadow(14.dp, CircleShape)
            .clip(CircleShape)
            .drawBehind {
                // Light spot slightly above the centre, darker towards the edge
                drawRect(
                    Brush.radialGradient(
                        0f to gora,
                        0.52f to srodek,
                        1f to dol,
                        center = Offset(size.width / 2, size.height * 0.28f),
                        radius = size.width * 0.8f,
                    )
                )
                // Adds extra shading over the bottom 30% of the disc, fading to black at 35% alpha
                // when dark and 8% when light.
                drawRect(Brush.verticalGradient(0.7f to Color.Transparent, 1f to Color.Black.copy(alpha = if (dark) 0.35f else 0.08f)))
            }
            .border(1.dp, Kawa.liniaMocna, CircleShape),
    ) {
        // Each arrow receives a third of the diameter, e.g. 60 dp on a 180 dp pad, and is aligned
        // to its own edge.
        krzyzakOkraglyStrzalka(this, diameter / 3, "UP", "chevron-up", Alignment.TopCenter)
        krzyzakOkraglyStrzalka(this, diameter / 3, "DOWN", "chevron-down", Alignment.BottomCenter)
        krzyzakOkraglyStrzalka(this, diameter / 3, "LEFT", "chevron-left", Alignment.CenterStart)
        krzyzakOkraglyStrzalka(this, diameter / 3, "RIGHT", "chevron-right", Alignment.CenterEnd)
        // The recess is 46% of the diameter against the key's 39%, so on a 180 dp pad a ring of
        // about 6.3 dp shows on each side.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(diameter * 0.46f)
                .clip(CircleShape)
                .drawBehind {
                    drawRect(Color.Black.copy(alpha = if (dark) 0.42f else 0.14f))
                    drawRect(Brush.verticalGradient(0f to Color.Black.copy(alpha = if (dark) 0.50f else 0.15f), 0.35f to Color.Transparent))
                },
        )
        // The same material supplies both the key's capsule and the OK label colour.
        Box(Modifier.align(Alignment.Center).size(diameter * 0.39f).kapsula(material, CircleShape)) {
            KlawiszTv(
                "ENTER",
                Modifier.matchParentSize(),
                CircleShape,
            ) {
                Text(
                    "OK",
                    color = material.aktywna,
                    fontSize = (diameter.value * 0.095f).sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/*
 * Composables for a TV control screen: a round arrow key placed inside a cross-shaped pad, and a
 * vertical slider that turns finger drags into whole steps. The slider keeps a remembered count of
 * net steps. Its pointerInput loop turns vertical movement into 22.dp steps, calls
 * ZewTv.ciszej() per downward step (towards minus) or ZewTv.glosniej() per upward step, and moves
 * the handle by that count. Colours come from Kawa and shapes from Wyglad.
 */
// Okrągły klawisz ze strzałką, ułożony w polu krzyżaka.
@Composable
private fun krzyzakOkraglyStrzalka(scope: BoxScope, rozmiar: Dp, nazwa: String, ik: String, alignment: Alignment) {
    // Modifier.align is a BoxScope extension, so it has to be built inside with(scope) before size
    // is chained on.
    KlawiszTv(
        nazwa, with(scope) { Modifier.align(alignment) }.size(rozmiar),
        CircleShape, powtarzaj = true
    ) { col -> Ik(ik, col, Modifier, 32.dp) }
}

/** Suwak z ikoną + u góry i − u dołu. Przeciąganie palcem przesuwa
 *  uchwyt krokami: pomiar z pointerInput (bez mierzenia w kompozycji). */
@Composable
private fun SuwakTv(modifier: Modifier) {
    // Counts net steps, with downward drags positive. It is remembered, so it survives
    // recomposition, and the handle offset multiplies it by krokPx to get pixels.
    var przes by remember { mutableStateOf(0f) }
    // The step is converted once per composition using the current density, so at density 2.0 it
    // is 44 px.
    val krokPx = with(LocalDensity.current) { 22.dp.toPx() }
    // Wypełnienie kreski 0.1 alfa tekstu; uchwyt w kolorze akcentu. Przy
    // jasnym tle przyciemnienie 0.1 + gradient 0.18, przy ciemnym 0.36 + 0.6.
    val jasny = Kawa.padTlo.luminance() > 0.3f
    val wypelnij = Kawa.tekst.copy(alpha = 0.1f)
    val suwakKolor = Kawa.akcent
    Box(
        modifier
            .clip(Wyglad.R_PELNY)
            // Przyciemnienie całego tła i gradient u góry.
            .drawBehind {
                drawRect(Color.Black.copy(alpha = if (jasny) 0.10f else 0.36f))
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = if (jasny) 0.18f else 0.60f),
                        0.12f to Color.Transparent
                    )
                )
            }
            .border(1.dp, Kawa.linia, Wyglad.R_PELNY)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Holds the sub-step movement left over from earlier events, so slow drags
                    // still add up to steps.
                    var nierowna = 0f
                    while (true) {
                        val zdarzenie = awaitPointerEvent()
                        val wskaznik = zdarzenie.changes.firstOrNull { it.pressed }
                        // With no finger down, the remainder and the handle's offset are cleared so
                        // a new touch starts from zero in the middle of the track.
                        if (wskaznik == null) { nierowna = 0f; przes = 0f; continue }
                        val dy = (wskaznik.position.y - wskaznik.previousPosition.y) + nierowna
                        // toInt truncates toward zero. With krokPx 44, dy 100 gives 2 steps and a
                        // remainder of 12, while dy -50 gives -1 step and a remainder of -6.
                        val kroki = (dy / krokPx).toInt() // nadmiar przechodzi na następny ruch bez utraty kroków
                        if (kroki != 0) {
                            przes += kroki
                            nierowna = dy - kroki * krokPx
                            repeat(abs(kroki)) { if (kroki > 0) ZewTv.ciszej() else ZewTv.glosniej() }
                        } else nierowna = dy
                        // Consuming the change keeps enclosing gesture handlers from also acting
                        // on this drag.
                        wskaznik.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.fillMaxHeight().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With Arrangement.Top and the weighted line between the icons, plus ends up at the
            // top and minus at the bottom.
            Ik("plus", Kawa.tekst, Modifier, 18.dp)
            // Kreska między plusem a minusem.
            Box(
                Modifier.weight(1f).padding(vertical = 10.dp)
                    .width(3.dp)
                    .clip(Wyglad.R_PELNY)
                    .drawBehind { drawRect(wypelnij) }
            )
            Ik("minus", Kawa.tekst, Modifier, 18.dp)
        }
        // contentAlignment centres the handle, so the offset moves it away from the middle of the
        // track.
        Box(
            Modifier.offset { IntOffset(0, (przes * krokPx).toInt()) }
                .size(6.dp, 34.dp)
                // Cień uchwytu w kolorze akcentu.
                .shadow(6.dp, Wyglad.R_PELNY,
                    ambientColor = suwakKolor, spotColor = suwakKolor)
                .clip(Wyglad.R_PELNY)
                .drawBehind { drawRect(suwakKolor) }
        )
    }
}

/*
 * Renders the TV mode side island as a rounded column that provides composition locals to its
 * content, shows a header only when dol is false, and lets its buttons scroll within the remaining
 * height.
 */
/**
 * Boczna wysepka trybu TV: nagłówek (pomijany, gdy [dol]) i przewijana kolumna przycisków nad padem.
 */
@Composable
private fun BokTv(
    modifier: Modifier,
    dol: Boolean,
) {
    // Keyed on dol, so a new Zestaw is built only when dol changes and children reading
    // LocalZestaw otherwise see the same object.
    val zestaw = remember(dol) {
        Zestaw(true, dol)
    }
    // NaglowekTv, PrzyciskiNadPadem and everything else below can read both values through
    // LocalZestaw and LocalNeutralne.
    CompositionLocalProvider(LocalZestaw provides zestaw, LocalNeutralne provides true) {
        Column(
            modifier = modifier
                .wysuwane(KSZ_WYSPY)
                .bezPada()
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!dol) {
                NaglowekTv(Modifier.padding(bottom = 4.dp), false)
            }
            // Przyciski zajmują resztę wysokości i przewijają się, gdy się nie mieszczą.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                PrzyciskiNadPadem(Modifier.fillMaxWidth(), false, 1)
            }
        }
    }
}

/*
 * Draws the TV-mode tab bar with two or three tabs, stacked vertically or laid out horizontally. A
 * list of label, icon and action triples is built from login state. One shared item lambda renders
 * any entry by index, and the outer Box places the entries as equal-weight cells. Tab actions
 * change shared Tv and Sterowanie state, and the TV tab is always drawn as active.
 */
/**
 * Belka zakladek trybu TV: Komputer/Wyjdz, TV oraz (po zalogowaniu) Ustawienia,
 * ulozone pionowo albo poziomo.
 */
@Composable
private fun ZakladkiTv(
    modifier: Modifier,
    pionowa: Boolean,
) {
    // The square style takes both shapes from Opcje. Otherwise the bar radius is 28dp when
    // vertical and 32dp when horizontal, and tabs get 26dp.
    val kwadrat = Opcje.wyspaKsztalt == "kwadrat"
    val r = if (kwadrat) Opcje.wyspaR
    else RoundedCornerShape(if (pionowa) 28.dp else 32.dp)
    val rPast = if (kwadrat) Opcje.pastylkaR
    else RoundedCornerShape(26.dp)
    val mat = Mat.teraz(Kawa.wyspa)
    // Order is fixed: Computer/Exit first, TV second, and Settings last only when logged in.
    val zaki = buildList<Triple<String, String, () -> Unit>> {
        // Zalogowany: wraca do sterowania komputerem; wylogowany: po prostu wychodzi.
        add(Triple(tr(if (Pilot.zalogowany) "Komputer" else "Wyjdź", if (Pilot.zalogowany) "Computer" else "Exit"),
            if (Pilot.zalogowany) "monitor" else "arrow-left") {
            // TV mode is switched off before the control message is shown.
            Tv.wylacz()
            if (Pilot.zalogowany) Sterowanie.pokaz(tr("Pad steruje komputerem", "The pad controls the computer"))
        })
        // Przelacza gorny panel, dolny idzie za nim.
        add(Triple("TV", "tv-minimal") {
            Tv.otwGora = !Tv.otwGora
            // The lower panel copies the upper one, so both are always open or both closed.
            Tv.otwDol = Tv.otwGora
            Sterowanie.wibruj(10)
        })
        if (Pilot.zalogowany) add(Triple(tr("Ustawienia", "Settings"), "settings") {
            Tv.wylacz()
            Tv.doUstawien()
        })
    }
    // The TV tab is found by matching the label "TV". That label is not passed through tr, so the
    // check works in both languages.
    val item: @Composable (Int, Modifier) -> Unit = { nr, mod ->
        val (opis, ikona, akcja) = zaki[nr]
        val aktywny = opis == "TV"
        val kol = if (aktywny) mat.aktywna else mat.ikona
        Box(mod.then(if (aktywny) Modifier.kapsula(mat, rPast) else Modifier).clip(rPast).clickable { akcja() },
            contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Wyglad.IKONA is used only when a horizontal bar shows labels; otherwise icons
                // are 24dp.
                Ik(ikona, kol, rozmiar = if (!Wyglad.bezNapisow && !pionowa) Wyglad.IKONA else 24.dp)
                if (!pionowa && !Wyglad.bezNapisow) {
                    Text(opis, color = kol, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        softWrap = false, maxLines = 1)
                }
            }
        }
    }
    Box(modifier.obudowa(mat, r).padding(6.dp), contentAlignment = Alignment.TopStart) {
        if (pionowa) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // weight(1f) gives equal space to each tab: with three tabs, each gets a third of the
            // space left after the 4dp gaps.
            zaki.indices.forEach { item(it, Modifier.weight(1f).fillMaxWidth()) }
        } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            zaki.indices.forEach { item(it, Modifier.weight(1f).fillMaxHeight()) }
        }
    }
}

/** Ekran trybu TV: układ wg położenia telefonu. */
@Composable
fun EkranTv() {
    TrybTvUklad(LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE)
}

/** Wysuwana wyspa trybu TV w materiale wyspy. */
private fun Modifier.wysuwane(ksztalt: Shape): Modifier = obudowa(Mat.wyspowy(), ksztalt)

/** Powierzchnia pada TV: materiał pada, a przy gładkim padzie samo tło pada. */
private fun Modifier.padMaterial(m: Mater, ksztalt: Shape): Modifier =
    if (Mat.pad) obudowa(m, ksztalt) else clip(ksztalt).background(Kawa.padTlo)

/** Klawisz pilota TV: wysyła [klawisz] przy wciśnięciu, z powtarzaniem, gdy [powtarzaj];
 *  treść dostaje barwę aktywną, póki palec trzyma. */
@Composable
private fun KlawiszTv(
    klawisz: String,
    modifier: Modifier,
    ksztalt: Shape,
    powtarzaj: Boolean = false,
    tresc: @Composable (Color) -> Unit,
) {
    val wcisniety = remember { mutableStateOf(false) }
    val mat = Mat.teraz(Kawa.padTlo)
    Box(
        modifier
            .clip(ksztalt)
            .drawBehind { if (wcisniety.value) drawRect(mat.aktywna.copy(alpha = 0.18f)) }
            .pointerInput(klawisz, powtarzaj) { awaitPointerEventScope { awaitKlawiszTv(klawisz, powtarzaj, wcisniety) } },
        contentAlignment = Alignment.Center,
    ) { tresc(if (wcisniety.value) mat.aktywna else mat.ikona) }
}

/** Pole strzałek trybu TV: machnięcie to strzałka pilota, stuknięcie to OK; pośrodku okrągły
 *  krzyżak, którego klawisze same zjadają swoje dotknięcia. */
@Composable
private fun DetentorTvStrzalki(modifier: Modifier) {
    BoxWithConstraints(
        modifier.pointerInput(Unit) {
            val prog = 40.dp.toPx()
            awaitPointerEventScope {
                while (true) {
                    val start = awaitPointerEvent().changes.firstOrNull {
                        it.pressed && !it.previousPressed && !it.isConsumed } ?: continue
                    var koniec = start.position
                    while (true) {
                        val z = awaitPointerEvent().changes.firstOrNull { it.id == start.id } ?: break
                        koniec = z.position
                        if (!z.pressed) break
                    }
                    val dx = koniec.x - start.position.x
                    val dy = koniec.y - start.position.y
                    // Krótki ruch to stuknięcie; dłuższy idzie wzdłuż większej osi.
                    val k = when {
                        maxOf(abs(dx), abs(dy)) < prog -> "ENTER"
                        abs(dx) > abs(dy) -> if (dx > 0) "RIGHT" else "LEFT"
                        else -> if (dy > 0) "DOWN" else "UP"
                    }
                    Sterowanie.wibruj(10)
                    Tv.klaw(k)
                }
            }
        },
        contentAlignment = Alignment.Center,
    ) { KrzyzakOkragly(minOf(maxWidth, maxHeight, 280.dp) * 0.8f) }
}
