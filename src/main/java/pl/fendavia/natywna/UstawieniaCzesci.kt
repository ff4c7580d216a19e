/*
 * Provides the building blocks of the settings screen: toggle rows, choice rows, titled headings,
 * collapsible sections, wide buttons, text fields, a slider and button rows. Each row that can
 * show help keeps its own popup flag, remembered per name, and opens OknoInfo while that flag is
 * set. Text fields do not use system input. A tap registers the field's id and callbacks in the
 * shared UstPole state, and KlawiaturaUstawien reads the same state to draw a digit keyboard or
 * the KlawBober keyboard. Press and open animations check Opcje.mniejRuchu.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Wysokość toru suwaka (i najmniejsza szerokość jego wypełnienia). */
internal val SUWAK_TOR: Dp = 22.dp

/** Okno informacji - karta z objaśnieniem, ikoną albo animacją. */
@Composable
internal fun OknoInfo(tytul: String, info: Info, zamknij: () -> Unit) {
  KartaInfo(tytul, zamknij, info.zdanie) {
    val anim = info.anim
    // An animation takes precedence over the icon, and an Info with neither falls back to the icon
    // name "info".
    if (anim != null) {
      AnimacjaInfo(anim, Modifier.fillMaxSize().padding(12.dp))
    } else {
      ObrazekInfo(info.ikona ?: "info")
    }
  }
}

/** Obrazek info: duża ikona w okrągłym polu do pierwszego zdania karty. */
@Composable
internal fun ObrazekInfo(ikona: String) {
  Box(
    modifier = Modifier.size(96.dp)
        .kosteczka(Kawa.karta, ksztalt = Wzor.przycisk(96.dp)),
    contentAlignment = Alignment.Center,
  ) { Ik(ikona, Kawa.akcent, rozmiar = 48.dp) }
}

/** Opcja z przełącznikiem włącz/wyłącz i opcjonalnym oknem informacji. */
@Composable
internal fun OpcjaWl(nazwa: String, wl: Boolean, info: Info?, wlaczony: Boolean = true, ustaw: (Boolean) -> Unit) {
  // The flag is remembered per nazwa, so the same call site with a different name starts with the
  // popup hidden.
  var pokazInfo = remember(nazwa) { mutableStateOf(false) }
  // The info callback is passed only when info exists, so the row draws no info icon for options
  // without help.
  WierszZPrzelacznikiem(nazwa = nazwa, ikona = null, wl = wl, info = if (info != null) { { pokazInfo.value = true } } else null, wlaczony = wlaczony, ustaw = ustaw)
  // The popup is composed after the row and stays shown until its close lambda clears the flag.
  if (pokazInfo.value && info != null) OknoInfo(nazwa, info) { pokazInfo.value = false }
}

/** Wiersz ustawienia: etykieta (z ikoną), przełącznik i ikona informacji. */
@Composable
internal fun WierszZPrzelacznikiem(nazwa: String, ikona: String?, wl: Boolean, info: (() -> Unit)?, modifier: Modifier = Modifier, wlaczony: Boolean = true, uchwyt: @Composable (() -> Unit)? = null, ustaw: (Boolean) -> Unit) {
  Row(
    modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The optional uchwyt slot sits at the very start of the row, before the weighted label area.
    uchwyt?.invoke()
    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
      if (ikona != null) {
        // The icon turns to tekstCichy while the switch is off.
        Ik(ikona, if (wl) Kawa.tekst else Kawa.tekstCichy, rozmiar = 20.dp)
        Spacer(Modifier.width(10.dp))
      }
      // fill = false lets the text take only its own width, so the info icon sits right after the
      // name, while a long name still wraps inside the remaining space.
      Text(nazwa, modifier = Modifier.weight(1f, fill = false), color = Kawa.tekst, fontSize = 15.sp)
      if (info != null) IkonaInfo(onClick = info)
    }
    Spacer(Modifier.width(8.dp))
    // The switch receives wlaczony, and every change is forwarded to ustaw with the new value.
    PrzelacznikWl(wl, wlaczony = wlaczony) { ustaw(it) }
  }
}

/** Opcja wyboru jednej z pozycji, z tytułem i ikoną informacji. */
@Composable
internal fun <T> OpcjaPola(nazwa: String, poz: List<Pair<T, String>>, wartosc: T, info: Info?, ustaw: (T) -> Unit) {
  var pokazInfo = remember(nazwa) { mutableStateOf(false) }
  Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(nazwa, modifier = Modifier.weight(1f), color = Kawa.tekst, fontSize = 15.sp)
      if (info != null) IkonaInfo(onClick = { pokazInfo.value = true })
    }
    // Opcja gets an empty title because the row above already shows nazwa.
    Opcja("", poz, wartosc, ustaw)
  }
  if (pokazInfo.value && info != null) OknoInfo(nazwa, info) { pokazInfo.value = false }
}

/** Tytuł podgrupy z ikoną informacji. */
@Composable
internal fun TytulZInfo(nazwa: String, info: Info?, modifier: Modifier = Modifier) {
  var pokazInfo = remember(nazwa) { mutableStateOf(false) }
  Row(modifier = modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(nazwa, modifier = Modifier.weight(1f), color = Kawa.tekst, fontSize = 15.sp)
    if (info != null) IkonaInfo(onClick = { pokazInfo.value = true })
  }
  if (pokazInfo.value && info != null) OknoInfo(nazwa, info) { pokazInfo.value = false }
}

/** Szeroki przycisk-akcja (ikona + napis); wciśnięty lekko się zmniejsza. */
@Composable
internal fun PrzyciskSzeroki(napis: String, ikona: String?, modifier: Modifier = Modifier, wl: Boolean = false, wys: Dp = 52.dp, wlaczony: Boolean = true, klik: () -> Unit) {
  // The same interaction source goes to clickable and to the collector below, which is how the
  // press state is observed.
  var zrodlo = remember { MutableInteractionSource() }
  // dotyk is true only after a PressInteraction.Press and false after any other interaction, such
  // as Release or Cancel.
  var dotyk = remember { mutableStateOf(false) }
  // Śledzi, czy przycisk jest właśnie wciśnięty.
  LaunchedEffect(zrodlo) { zrodlo.interactions.collect { dotyk.value = it is PressInteraction.Press } }
  // Wciśnięty przycisk lekko się zmniejsza, chyba że włączono mniej ruchu.
  var skala = animateFloatAsState(
    targetValue = if (dotyk.value && !Opcje.mniejRuchu) 0.97f else 1f,
    label = "szerokiSkala",
  )
  // When wl is set, the button inverts to an akcent background with naAkcencie content.
  var kolor = if (wl) Kawa.naAkcencie else Kawa.tekst
  var ksztalt = Wzor.przycisk(wys)
  var tlo = if (wl) Kawa.akcent else Kawa.kartaMocna
  // The graphicsLayer comes before kosteczka, so the scale and the 0.45 alpha of a disabled button
  // also apply to its background. clickable has no indication because the scale is the press
  // feedback, and Sterowanie.wibruj(10) runs before klik.
  Row(
    modifier = modifier.heightIn(min = wys).graphicsLayer {
      scaleX = skala.value
      scaleY = skala.value
      alpha = if (wlaczony) 1f else 0.45f
    }
      .kosteczka(tlo, ksztalt, !wl)
      .clickable(interactionSource = zrodlo, indication = null, enabled = wlaczony, role = Role.Button) { Sterowanie.wibruj(10); klik() }
      .padding(horizontal = 12.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (ikona != null) {
      Ik(ikona, kolor, rozmiar = 20.dp)
      Spacer(Modifier.width(8.dp))
    }
    // NapisBezCiecia gets the same colour as the icon, so both flip together with wl.
    NapisBezCiecia(napis, kolor, sp = 15f, weight = FontWeight.SemiBold)
  }
}

/** Rozwijana sekcja ustawień z nagłówkiem, ikoną i obracaną strzałką. */
@Composable
internal fun Podsekcja(tytul: String, ikona: String? = null, otwarte: Boolean = false, mocny: Boolean = false, otworz: Boolean = false, tresc: @Composable () -> Unit) {
  // The initial state comes from otwarte or otworz and is remembered per tytul. The effect below
  // only ever opens the section, so otworz turning false leaves it as it is.
  var jest = remember(tytul) { mutableStateOf(otwarte || otworz) }
  // Otwiera sekcję, gdy otworz zmieni się na true.
  LaunchedEffect(otworz) { if (otworz) jest.value = true }
  // The angle is 0 when closed and 180 when open. With mniejRuchu, snap jumps straight to the
  // target.
  var kat = animateFloatAsState(
    targetValue = if (jest.value) 180f else 0f,
    animationSpec = if (Opcje.mniejRuchu) snap() else spring(dampingRatio = 0.7f, stiffness = 260f),
    label = "podsekcja",
  )
  var ksztalt = Wzor.przycisk(48.dp)
  Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
    // The source exists only to pass indication = null, so the header shows no ripple.
    var zrodlo = remember { MutableInteractionSource() }
    // An open or mocny section gets a kartaMocna fill with krawedzMetalu. Otherwise only a 1 dp
    // linia border is drawn.
    Row(
      modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        .clip(ksztalt)
        .then(
          if (jest.value || mocny) Modifier.background(Kawa.kartaMocna, ksztalt).krawedzMetalu(ksztalt)
          else Modifier.border(1.dp, Kawa.linia, ksztalt),
        )
        .clickable(interactionSource = zrodlo, indication = null, role = Role.Button) { Sterowanie.wibruj(8); jest.value = !jest.value }
        .padding(horizontal = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (ikona != null) {
        Ik(ikona, Kawa.tekstCichy, rozmiar = 18.dp)
        Spacer(Modifier.width(10.dp))
      }
      Text(tytul, modifier = Modifier.weight(1f), color = if (jest.value) Kawa.tekst else Kawa.tekstCichy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      // Rotating by kat makes the chevron point up while the section is open.
      Ik("chevron-down", Kawa.tekstCichy, rozmiar = 20.dp, modifier = Modifier.graphicsLayer { rotationZ = kat.value })
    }
    // The content is composed only while open, so any state remembered inside tresc is discarded
    // when the section closes.
    if (jest.value) {
      // Lekko wcięta, z przygaszoną pionową linią akcentu - treść podsekcji widać jako grupę ustawień.
      Column(
        modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp)
          .drawBehind {
            // drawBehind sits after the 6 dp start padding, so its origin is past that gap. The 2
            // dp stroke centred at x = 1 dp covers 0 to 2 dp, and the 12 dp padding after it keeps
            // the content clear of the line.
            val x = 1.dp.toPx()
            drawLine(Kawa.akcent.copy(alpha = 0.7f), Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
          }
          .padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) { tresc() }
    }
  }
}

/** Pole tekstowe ustawień wpisywane klawiaturą aplikacji; aktywne ma kursor i akcentową ramkę. */
@Composable
internal fun PoleUst(id: String, tekst: String, podpis: String, podpowiedz: String = "", cyfry: Boolean = false, kropka: Boolean = false, wiersze: Int = 1, modifier: Modifier = Modifier, pisz: (String) -> Unit, kasuj: () -> Unit) {
  // UstPole.aktywne holds a single id, so at most one field draws the active border and cursor.
  val aktywne = UstPole.aktywne == id
  // On leaving composition, or when id changes, the field closes UstPole only if it still owns it,
  // so a field activated elsewhere is not shut.
  DisposableEffect(id) { onDispose { if (UstPole.aktywne == id) UstPole.zamknij() } }
  val widok = remember { BringIntoViewRequester() }
  // Po aktywacji pola, gdy klawiatura już się pokaże, przewija je do widoku.
  LaunchedEffect(aktywne) {
    // The effect restarts on every change of aktywne. Deactivating within the 350 ms wait cancels
    // the pending scroll.
    if (!aktywne) return@LaunchedEffect
    delay(350)
    widok.bringIntoView()
  }
  Column(modifier = modifier.fillMaxWidth().padding(top = 4.dp).bringIntoViewRequester(widok)) {
    if (podpis.isNotEmpty()) {
      Text(podpis, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp), color = Kawa.tekstCichy, fontSize = 13.sp)
    }
    val ksztalt = Wzor.przycisk(52.dp)
    // A tap toggles the field. An active field closes UstPole, and an inactive one registers its
    // id, cyfry, kropka, pisz and kasuj, replacing any other active field.
    Box(
      modifier = Modifier.fillMaxWidth().heightIn(min = if (wiersze > 1) 96.dp else 52.dp)
        .clip(ksztalt)
        .background(Kawa.karta, ksztalt)
        .border(if (aktywne) 2.dp else 1.dp, if (aktywne) Kawa.akcent else Kawa.linia, ksztalt)
        .clickable(onClickLabel = podpis, role = Role.Button) {
          Sterowanie.wibruj(8)
          if (aktywne) UstPole.zamknij() else UstPole.wlacz(id, cyfry, kropka, pisz, kasuj)
        }
        .padding(horizontal = 14.dp, vertical = 12.dp),
      contentAlignment = if (wiersze > 1) Alignment.TopStart else Alignment.CenterStart,
    ) {
      // An empty text shows the hint even while active, so the cursor appears only after the first
      // character. For example, "" shows the hint, and "12" shows "12|".
      if (tekst.isEmpty()) {
        Text(podpowiedz, color = Kawa.tekstCichy.copy(alpha = 0.7f), fontSize = 17.sp)
      } else {
        // Multi-line fields allow up to 8 lines, and single-line ones are cut to 1.
        Text(tekst + (if (aktywne) "|" else ""), color = Kawa.tekst, fontSize = 17.sp, maxLines = if (wiersze > 1) 8 else 1)
      }
    }
  }
}

/** Klawiatura dla aktywnego pola ustawień: cyfrowa albo pełna. */
@Composable
internal fun KlawiaturaUstawien() {
  // Returning early when no field is active means BackHandler is registered only while a field is
  // open, so Back closes the field instead of leaving the screen.
  if (UstPole.aktywne == null) return
  BackHandler { UstPole.zamknij() }
  if (UstPole.cyfry) {
    // Each digit key's value is turned into a string and sent to UstPole.tekst, and the delete key
    // calls UstPole.skasuj.
    KlawiaturaCyfr(Modifier.fillMaxWidth(), { UstPole.tekst(it.toString()) }, { UstPole.skasuj() }, UstPole.kropka)
  } else {
    // KlawBober.cel is set when this branch enters composition. On dispose it is cleared only if
    // it still points at this target, so another keyboard's target is not wiped.
    val cel = UstPole.cel
    DisposableEffect(Unit) {
      KlawBober.cel = cel
      onDispose { if (KlawBober.cel == cel) KlawBober.cel = null }
    }
    // DisposableEffect(Unit) never reruns, so this SideEffect re-applies the target after each
    // recomposition, for example when another text field becomes active while the keyboard stays
    // shown.
    SideEffect { if (KlawBober.cel != cel) KlawBober.cel = cel }
    KlawiaturaBober(Modifier.fillMaxWidth(), {}, "check")
  }
}

/** Suwak ustawień: tor z wypełnieniem, przeciągany lub stukany; opcjonalnie z krokami. */
@Composable
internal fun SuwakUst(wartosc: Float, ustaw: (Float) -> Unit, modifier: Modifier = Modifier, zakres: ClosedFloatingPointRange<Float> = 0f..1f, kroki: Int = 0, wlaczony: Boolean = true, koniec: () -> Unit = {}) {
  // The pointerInput coroutine lives across recompositions. Reading the callbacks through
  // rememberUpdatedState lets it call the newest lambdas without restarting the gesture.
  val ustawAkt by rememberUpdatedState(ustaw)
  val koniecAkt by rememberUpdatedState(koniec)
  val poczatek = zakres.start
  val rozpietosc = zakres.endInclusive - zakres.start
  // The fill fraction comes from the value's position in the range. For range 10..30 and value 25,
  // it is 15 / 20 = 0.75. Values outside the range are clamped, and a span of zero or less gives
  // 0.
  val wypelnienie = if (rozpietosc > 0f) ((wartosc - poczatek) / rozpietosc).coerceIn(0f, 1f) else 0f
  val ksztalt = Wzor.przycisk(SUWAK_TOR)
  Box(
    modifier = modifier.fillMaxWidth().heightIn(min = 48.dp)
      .graphicsLayer { alpha = if (wlaczony) 1f else 0.45f }
      .pointerInput(wlaczony, poczatek, rozpietosc, kroki) {
        // Gesture handling restarts whenever wlaczony, the range or kroki change. A disabled
        // slider returns at once and handles no input.
        if (!wlaczony) return@pointerInput
        // Położenie palca na torze przelicza na wartość z zakresu, z krokami gdy podane.
        fun wartoscDla(x: Float): Float {
          // A zero width gives 0, which avoids a division by zero before layout.
          var u = if (size.width > 0) (x / size.width).coerceIn(0f, 1f) else 0f
          // With kroki = 4 and u = 0.6: 2.4 rounds to 2, then 2 / 4 = 0.5, so the value is
          // poczatek + 0.5 × rozpietosc. With kroki = 0 the value is continuous.
          if (kroki > 0) u = (u * kroki).roundToInt().toFloat() / kroki
          return poczatek + u * rozpietosc
        }
        awaitEachGesture {
          // The first touch sets the value at once, so a tap without dragging jumps straight to
          // that point.
          val dotyk = awaitFirstDown()
          ustawAkt(wartoscDla(dotyk.position.x))
          // The drag follows only the pointer that went down, and each move is consumed. koniecAkt
          // runs once when horizontalDrag returns, whether the drag ended or was cancelled.
          horizontalDrag(dotyk.id) { zmiana ->
            ustawAkt(wartoscDla(zmiana.position.x))
            zmiana.consume()
          }
          koniecAkt()
        }
      },
    contentAlignment = Alignment.CenterStart,
  ) {
    // The track uses the same shape as the fill, so the fill's rounded ends line up with the
    // track.
    Box(
      modifier = Modifier.fillMaxWidth().height(SUWAK_TOR)
        .clip(ksztalt)
        .background(Kawa.kartaMocna, ksztalt)
        .krawedzMetalu(ksztalt),
    ) {
      BoxWithConstraints(Modifier.fillMaxSize()) {
        // The fill width is SUWAK_TOR + (maxWidth − SUWAK_TOR) × fill, so at 0 it is still a 22 dp
        // rounded cap. With maxWidth 222 dp and fill 0.5, the width is 22 + 100 = 122 dp.
        Box(
          Modifier.width(SUWAK_TOR + (maxWidth - SUWAK_TOR) * wypelnienie)
            .fillMaxHeight()
            .background(Kawa.akcent, ksztalt),
        )
      }
    }
  }
}

/** Nagłówek grupy ustawień z opcjonalną ikoną. */
@Composable
internal fun GrupaUst(tytul: String, ikona: String? = null) {
  // The fixed 8 dp top padding separates each group heading from the row above it.
  NaglowekGrupy(tytul, Modifier.padding(top = 8.dp), ikona = ikona)
}

/** Rząd przycisków o wspólnej wysokości, rozstawionych co 8 dp. */
@Composable
internal fun RzadPrzyciskow(modifier: Modifier = Modifier, tresc: @Composable RowScope.() -> Unit) {
  // IntrinsicSize.Min makes the row as tall as its tallest child's minimum, so buttons using
  // fillMaxHeight all share that height.
  Row(
    modifier = modifier.fillMaxWidth().padding(top = 6.dp).height(IntrinsicSize.Min),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) { tresc() }
}
