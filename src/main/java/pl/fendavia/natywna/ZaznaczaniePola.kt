/*
 * Draws and drives a custom selection layer over a scrollable text field: droplet handles under
 * the cursor and under both selection ends, rounded outlines around words, and all touch handling.
 * KartkaPola wraps the field in a Box whose pointerInput classifies each gesture at its first down
 * as a droplet drag (modes 1–3) or a plain touch. Drags become new selection ranges, a 400 ms hold
 * selects a word, taps select cursor, word or all text by tap count, and free movement becomes
 * arrow presses through Pole.strzalka. Hit-testing (kroplaPod, wKropli) and drawing (kropla,
 * pastylka) share the same dp constants and the layout from ZaznPola.uklad(), which is in content
 * coordinates, so screen points are first shifted by the scroll offset.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

// Kropla: promień kółka oraz pas trafień pod kreską kursora (od góry, w dół, w bok).
private val KROPLA_R = 11.dp
/**
 * The hit band starts 6 dp below the caret bottom and ends 52 dp below it, so a touch on the text
 * line itself never grabs a droplet; the drawn circle centre, 11 × 1.45 ≈ 16 dp below the caret,
 * lies inside this band.
 */
private val KROPLA_OD_GORY = 6.dp
private val KROPLA_W_DOL = 52.dp
private val KROPLA_W_BOK = 22.dp

/** Która kropla jest pod palcem: 0 = żadna, 1 = kursora, 2 = początku, 3 = końca zaznaczenia. */
internal fun kroplaPod(p: Offset, g: Density): Int {
    // With no text layout there is nothing to hit, so the result is 0.
    val u = ZaznPola.uklad() ?: return 0
    val v = Pole.wartosc
    val dolnyPas = with(g) { KROPLA_OD_GORY.toPx() }
    val kropla = with(g) { KROPLA_W_DOL.toPx() }
    val bok = with(g) { KROPLA_W_BOK.toPx() }
    val sel = v.selection
    // A collapsed selection has only droplet 1, and it counts only while ZaznPola.widac is set.
    if (sel.collapsed) {
        return if (ZaznPola.widac && wKropli(u, p, bok, dolnyPas, kropla, sel.end)) 1 else 0
    }
    val podMin = wKropli(u, p, bok, dolnyPas, kropla, sel.min)
    val podMax = wKropli(u, p, bok, dolnyPas, kropla, sel.max)
    // Obie w zasięgu → bliższa w poziomie.
    if (podMin && podMax) {
        // Both in range happens for short selections; the horizontal caret distance decides and
        // ties go to the start, e.g. p.x 100, carets at 95 and 108 give 5 vs 8, so 2.
        val dMin = Math.abs(p.x - u.getCursorRect(sel.min).left)
        val dMax = Math.abs(p.x - u.getCursorRect(sel.max).left)
        return if (dMin <= dMax) 2 else 3
    }
    return if (podMin) 2 else if (podMax) 3 else 0
}

/** Trafienie w kroplę: poziomo do ±[bok] od kreski, pionowo w pasie pod dołem kreski. */
private fun wKropli(
    u: TextLayoutResult,
    p: Offset,
    bok: Float,
    dolnyPas: Float,
    kropla: Float,
    i: Int
): Boolean {
    // Strict bounds: with bok 22 px a touch exactly 22 px to the side misses.
    val r = u.getCursorRect(i)
    return abs(p.x - r.left) < bok && p.y > r.bottom + dolnyPas && p.y < r.bottom + kropla
}

/** Prostokąt wyrazu z zakresu [r], gdy cały leży w jednym wierszu; inaczej null. */
private fun pudelkoSlowa(u: TextLayoutResult, r: TextRange): Rect? {
    // Empty or out-of-text ranges would make the layout lookups below throw, so they yield no box.
    if (r.collapsed || r.min < 0 || r.max > u.layoutInput.text.text.length) return null
    return try {
        val linia = u.getLineForOffset(r.min)
        // r.max is exclusive, so the last character of the word is r.max - 1.
        if (u.getLineForOffset(r.max - 1) != linia) return null    // zawijany między wierszami
        val a = u.getBoundingBox(r.min)
        val b = u.getBoundingBox(r.max - 1)
        // Taking min/max of both glyph boxes keeps the box correct when the glyphs run right to
        // left; vertically it spans the whole line.
        Rect(min(a.left, b.left), u.getLineTop(linia), max(a.right, b.right), u.getLineBottom(linia))
    } catch (e: Exception) {
        null
    }
}

/** Kropla pod kreską kursora: kółko i klin sięgający czubkiem do punktu [x],[dol]. */
private fun DrawScope.kropla(x: Float, dol: Float, kolor: Color) {
    val r = KROPLA_R.toPx()
    val srodX = x
    // The wedge base corners sit 0.72r to each side and 0.69r above the centre; 0.72² + 0.69² ≈ 1,
    // so they lie on the circle and the wedge joins it smoothly.
    val srodY = dol + r * 1.45f
    drawCircle(kolor, radius = r, center = Offset(srodX, srodY))
    val klin = Path().apply {
        moveTo(x, dol)
        lineTo(srodX - r * 0.72f, srodY - r * 0.69f)
        lineTo(srodX + r * 0.72f, srodY - r * 0.69f)
        close()
    }
    drawPath(klin, kolor)
}

/** Zaokrąglona obwódka wokół wyrazu [range]; [glowna] rysuje wypełnienie, inaczej obrys. */
private fun DrawScope.pastylka(
    u: TextLayoutResult, vert: Float, scope: DrawScope,
    kolor: Color, horz: Float, range: TextRange, glowna: Boolean
) {
    // Words wrapped across lines get no outline.
    val r = pudelkoSlowa(u, range) ?: return
    val top = r.top + vert
    // The top drops by vert and the bottom by half vert more, e.g. a 40 px line with vert 4 px
    // gives height 34 px; the corner radius of half that height makes the ends fully round.
    val wys = r.bottom - r.top - 1.5f * vert
    // The main word gets a faint fill, the others a 1.3 dp stroke at alpha 0.75.
    val c = kolor.copy(alpha = if (glowna) 0.16f else 0.75f)
    val a = Offset(r.left - horz, top)
    scope.drawRoundRect(
        color = c, topLeft = a, size = Size((r.right - r.left) + horz * 2, wys),
        cornerRadius = CornerRadius(wys / 2f),
        style = if (glowna) Fill else Stroke(width = scope.run { (1.3f).dp.toPx() })
    )
}

// Punkt na ekranie → współrzędne treści (z przewinięciem).
private fun wTekscie(state: ScrollState, l: Offset) = Offset(l.x, l.y + state.value)

// Środek kółka kropli pod kreską kursora.
private fun srodek(u: TextLayoutResult, dr: Float, i: Int): Offset {
    val r = u.getCursorRect(i)
    // Uses the same 1.45 factor as kropla, so with dr equal to KROPLA_R in px this is the drawn
    // circle centre.
    return Offset(r.left, r.bottom + dr * 1.45f)
}

// Środek kreski kursora.
private fun linia(u: TextLayoutResult, i: Int): Offset {
    val r = u.getCursorRect(i)
    // Drags store the finger's offset from this point so the caret moves with the finger without
    // jumping under it.
    return Offset(r.left, (r.top + r.bottom) / 2f)
}

/**
 * Przewijana kartka pola z własnym zaznaczaniem: krople kursora i zaznaczenia,
 * stuknięcia, przytrzymanie i ruch palca zamieniany na strzałki.
 */
@Composable
internal fun KartkaPola(modifier: Modifier, dol: Dp, poStuku: () -> Unit, pole: @Composable () -> Unit) {
    val przewin = rememberScrollState()
    // Viewport height in px from onSizeChanged; while it is 0 the auto-scroll below does nothing.
    val ileWidzi = remember { mutableStateOf(0) }
    val dolPx = with(LocalDensity.current) { dol.toPx() }
    // The gesture coroutine is keyed only on ZaznPola.pad, so it reads callbacks through updated
    // state instead of restarting.
    val poStukuTeraz by rememberUpdatedState(poStuku)

    val kontekst = LocalContext.current
    val marker = Kawa.akcent
    LaunchedEffect(Unit) { AutoKor.wczytaj(kontekst) }

    // Wyrazy do obwódek, liczone od nowa przy zmianie tekstu, zaznaczenia lub ustawień.
    val v = Pole.wartosc
    // Recomputed only when one of these keys changes.
    val marki = remember(
        v.text, v.selection, AutoKor.wersjaSlow, AutoKor.gotowy,
        Pole.stanPola, Opcje.autokorekta, KlawBober.cel
    ) {
        AutoKor.obwodki(v.text, v.selection)
    }
    // Read inside the gesture loop for tap hit-testing, hence updated state.
    val obwTeraz by rememberUpdatedState(marki)

    // Any text change hides the cursor droplet and the selection menu.
    LaunchedEffect(v.text) { ZaznPola.widac = false; MenuZazn.hide() }
    // Kursor poza widocznym oknem → przewiń tak, by był widoczny nad dolnym marginesem.
    LaunchedEffect(Pole.wartosc.selection, Pole.wartosc.text, ileWidzi.value) {
        if (Pole.wartosc.selection.collapsed && ileWidzi.value != 0) {
            // Waiting one frame lets the layout for the new text be in place before the caret rect
            // is read.
            withFrameNanos { } // jedna klatka zwłoki przed odczytem układu
            val u = ZaznPola.uklad() ?: return@LaunchedEffect
            // coerceIn keeps the offset valid if the selection runs past the text.
            val r = u.getCursorRect(Pole.wartosc.selection.end.coerceIn(0, Pole.wartosc.text.length))
            val gora = przewin.value
            if (r.top < gora) {
                przewin.scrollTo(r.top.toInt())
            } else if (r.bottom > gora + ileWidzi.value - dolPx) {
                // Example: viewport 800 px, dolPx 100, scroll 0, caret bottom 760 > 700, so scroll
                // to 760 − 800 + 100 + 1 = 61.
                przewin.scrollTo((r.bottom - ileWidzi.value + dolPx).toInt() + 1)
            }
        }
    }
    val out = modifier.onSizeChanged { ileWidzi.value = it.height }
        .pointerInput(ZaznPola.pad) {
        // In pad mode every pointer event goes to palceDoPada and no droplet logic runs; toggling
        // ZaznPola.pad restarts this block.
        if (ZaznPola.pad) { palceDoPada(PointerEventPass.Initial); return@pointerInput }
        // These must match the constants kroplaPod uses, or drawing and hitting would disagree.
        val gOdGory = KROPLA_OD_GORY.toPx()
        val gLadna = KROPLA_W_DOL.toPx()
        val gBok = KROPLA_W_BOK.toPx()
        val gKolo = KROPLA_R.toPx()
        val gWsteczka = 48.dp.toPx() // promień, w którym kolejne stuknięcia się sumują
        val gLuz = 5.dp.toPx() // zapas wokół pudełka wyrazu przy trafianiu
        val stepX = 14.dp.toPx() // ruch palca na jedną strzałkę w poziomie
        val stepY = 28.dp.toPx() // ruch palca na jedną strzałkę w pionie
        // n, tOst and gdzie sit outside awaitEachGesture so they survive between gestures for
        // multi-tap counting.
        var n = 0 // licznik kolejnych stuknięć
        var tOst = 0L
        var gdzie = Offset.Zero
        awaitEachGesture {
          // The Initial pass plus requireUnconsumed = false lets this layer see the down before
          // the field content does; consuming it keeps the field from acting on it.
          val t = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
          t.consume()
          // Menu state is taken before hiding; at the end it decides whether a still tap on a
          // droplet reopens the menu, so such taps toggle it.
          val zPrzypiety = MenuZazn.prostokat != null // menu było otwarte przed dotykiem
          MenuZazn.hide()
          val u = ZaznPola.uklad()
          val v0 = Pole.wartosc
          val t0 = wTekscie(przewin, t.position)
          // 0 = zwykły dotyk, 1 = kropla kursora, 2 = kropla początku, 3 = kropla końca
          var tryb = 0
          var lim = 0 // nieruchomy koniec zaznaczenia przy ciągnięciu kropli 2/3
          var przes = Offset.Zero // odsunięcie palca od kreski kursora
          if (u != null) {
            val sel = v0.selection
            if (sel.collapsed) {
              if (ZaznPola.widac && wKropli(u, t0, gBok, gOdGory, gLadna, sel.end)) {
                przes = t0 - linia(u, sel.end)
                tryb = 1
              }
            } else {
              // Unlike kroplaPod, this picks between two in-range handles by straight-line
              // distance to the circle centres.
              val dc = t0 - srodek(u, gKolo, sel.min)
              val dk = t0 - srodek(u, gKolo, sel.max)
              val beadzB = wKropli(u, t0, gBok, gOdGory, gLadna, sel.min)
              val beadzK = wKropli(u, t0, gBok, gOdGory, gLadna, sel.max)
              if (beadzB || beadzK) {
                // Obie w zasięgu → bliższa kropla.
                if (beadzB && (!beadzK || dc.getDistance() < dk.getDistance())) {
                  // lim is the end that stays put while the other handle is dragged.
                  lim = sel.max
                  przes = t0 - linia(u, sel.min)
                  tryb = 2
                } else {
                  lim = sel.min
                  przes = t0 - linia(u, sel.max)
                  tryb = 3
                }
              }
            }
          }
          var poz = t.position
          var ruch = false
          var gramo = false // przytrzymanie już zaznaczyło wyraz
          var kX = 0f // reszta ruchu poniżej kroku strzałki
          var kY = 0f
          while (true) {
            // Bez kropli i bez ruchu czekamy najdłużej do 400 ms od dotknięcia (przytrzymanie).
            val zm: PointerEvent? = if (tryb == 0 && !ruch && !gramo) {
              // The wait is measured from the down time, so time spent on small in-slop moves
              // counts toward the 400 ms; null from the timeout means a hold.
              val k = 400L - (SystemClock.uptimeMillis() - t.uptimeMillis)
              if (k <= 0L) null else withTimeoutOrNull(k) { awaitPointerEvent(PointerEventPass.Initial) }
            } else awaitPointerEvent(PointerEventPass.Initial)
            // Setting gramo turns off the timeout, so the hold selects a word only once per
            // gesture.
            if (zm == null) {
              // Przytrzymanie = zaznaczenie wyrazu pod palcem.
              if (u != null) {
                val g = u.getOffsetForPosition(t0)
                val r = u.getWordBoundary(g)
                if (!r.collapsed) {
                  // Vibration and selection happen only for a non-empty word boundary.
                  Sterowanie.wibruj(15L)
                  ZaznPola.ustaw(r.min, r.max)
                }
              }
              gramo = true
              continue
            }
            zm.changes.forEach { it.consume() }
            val ktor = zm.changes.firstOrNull { it.id == t.id }
            // The gesture ends when the first finger lifts or vanishes; other fingers are consumed
            // but ignored.
            if (ktor == null || !ktor.pressed) break
            val dx = ktor.position.x - t.position.x
            val dy = ktor.position.y - t.position.y
            // Squared distances avoid a square root; once past touch slop, ruch stays true.
            ruch = ruch || dx * dx + dy * dy > viewConfiguration.touchSlop * viewConfiguration.touchSlop
            // Under slop nothing moves, but poz follows so arrow deltas start from the last point.
            if (!ruch) { poz = ktor.position; continue }
            if (u != null) {
              if (tryb == 1) {
                // Subtracting przes keeps the caret at the same offset from the finger as when it
                // was grabbed.
                val cel = wTekscie(przewin, ktor.position) - przes
                val off = u.getOffsetForPosition(cel)
                if (off != Pole.wartosc.selection.end) ZaznPola.ustaw(off, off)
              } else if (tryb == 2 || tryb == 3) {
                val cel = wTekscie(przewin, ktor.position) - przes
                val off = u.getOffsetForPosition(cel)
                // off == lim would collapse the selection, so it is skipped; handles may cross,
                // e.g. lim 10, off 4 gives 4..10.
                if (off != lim) {
                  val sel = Pole.wartosc.selection
                  // Only call ustaw when the range actually changes.
                  if (sel.min != min(off, lim) || sel.max != max(off, lim)) {
                    ZaznPola.ustaw(min(off, lim), max(off, lim))
                  }
                }
              } else if (!gramo) {
                // Ruch palca na strzałki, najwyżej 8 na jedno zdarzenie.
                kX += ktor.position.x - poz.x
                kY += ktor.position.y - poz.y
                var n = 0
                // This n shadows the tap counter and caps X and Y together at 8; e.g. kX 50 px
                // with stepX 14 px gives 3 rights and 8 px carried over.
                while (abs(kX) >= stepX && n < 8) { n++; val l = kX > 0; Pole.strzalka(if (l) "right" else "left", false, false); kX -= sign(kX) * stepX }
                while (abs(kY) >= stepY && n < 8) { n++; val d = kY > 0; Pole.strzalka(if (d) "down" else "up", false, false); kY -= sign(kY) * stepY }
              }
            }
            poz = ktor.position
          }
          // Without a layout no menu, tap or callback follows.
          if (u == null) return@awaitEachGesture
          // A still tap on a droplet shows the menu unless it was open at the down, which hides
          // it.
          if (tryb != 0 && !ruch) {
            if (!zPrzypiety) ZaznPola.pokazMenu()
          } else if (tryb != 0) {
            if (!Pole.wartosc.selection.collapsed) ZaznPola.pokazMenu()
          } else if (gramo) {
            if (!Pole.wartosc.selection.collapsed) ZaznPola.pokazMenu()
          } else if (!ruch) {
            // Stuknięcia blisko w czasie i miejscu się sumują: 1 = kursor, 2 = wyraz, 3 = cały tekst.
            n = if (t.uptimeMillis - tOst < 380L && (t.position - gdzie).getDistance() < gWsteczka) n + 1 else 1
            tOst = t.uptimeMillis
            gdzie = t.position
            val g = u.getOffsetForPosition(t0)
            when (n) {
              1 -> {
                // Stuk w obwódkę wyrazu najpierw dostaje autokorekta.
                val trafiony = obwTeraz.firstOrNull { r ->
                  g >= r.min && g <= r.max && pudelkoSlowa(u, r)?.inflate(gLuz)?.contains(t0) == true
                }
                // If autokorekta takes the tap, the cursor stays where it was; otherwise the caret
                // moves and its droplet shows.
                if (trafiony == null || !AutoKor.stukKartki(trafiony.min, trafiony.max)) {
                  ZaznPola.ustaw(g, g)
                  ZaznPola.widac = true
                }
              }
              2 -> {
                val w = u.getWordBoundary(g)
                if (!w.collapsed) {
                  // A boundary around whitespace can be non-empty but blank, so it is not
                  // selected.
                  val s = v0.text.substring(w.min, w.max)
                  if (s.isNotBlank()) {
                    ZaznPola.ustaw(w.min, w.max)
                    ZaznPola.pokazMenu()
                  }
                }
              }
              else -> {
                // Resetting to 0 makes a fourth quick tap start over at 1.
                n = 0
                if (v0.text.isNotEmpty()) {
                  Sterowanie.wibruj(15L)
                  ZaznPola.ustaw(0, v0.text.length)
                  ZaznPola.pokazMenu()
                }
              }
            }
            // Called only after still taps, not after drags or holds.
            poStukuTeraz()
          }
        }
      }
      .verticalScroll(przewin)
    Box(out, contentAlignment = Alignment.TopStart) {
    val dt = Modifier.fillMaxWidth().drawWithContent {
     // Reading this state inside the draw block redraws it whenever the layout changes.
     ZaznPola.ukladNr   // odczyt, by rysować od nowa po zmianie układu
     val u = ZaznPola.uklad()
     if (u != null) {
      val horz = (2.5f).dp.toPx()
      val vert = (2.0f).dp.toPx()
      // Outlines are drawn before drawContent so they sit under the text, and droplets after it so
      // they sit on top.
      AutoKor.wybor?.let { pastylka(u, vert, this, marker, horz, TextRange(it.od, it.od + it.teraz.length), true) }
      for (r in marki) pastylka(u, vert, this, marker, horz, r, false)
     }
     drawContent()
     val w = u ?: return@drawWithContent
     val sel = Pole.wartosc.selection
     val koniec = Pole.wartosc.text.length
     if (sel.collapsed) {
      if (ZaznPola.widac) {
       // coerceIn keeps the caret lookups in range if the selection outruns the text.
       val r = w.getCursorRect(sel.end.coerceIn(0, koniec))
       kropla(r.left, r.bottom, marker)
      }
     } else {
      val a = w.getCursorRect(sel.min.coerceIn(0, koniec))
      kropla(a.left, a.bottom, marker)
      val b = w.getCursorRect(sel.max.coerceIn(0, koniec))
      kropla(b.left, b.bottom, marker)
     }
    }.padding(bottom = dol).onGloballyPositioned { ZaznPola.korzen = it.positionInRoot() }
    // The field sits inside the drawing layer, whose bottom padding dol leaves room below the last
    // line for droplets and the auto-scroll margin.
    Box(dt, contentAlignment = Alignment.TopStart) { pole() }
    }
}
