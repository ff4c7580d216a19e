/*
 * Provides the on-screen editor for FPS control buttons, where each editable button can be
 * selected, dragged, resized, faded, nudged or hidden. Edits are kept as a map of per-role
 * changes, and e.moje turns that map back into the list of places that gets drawn. Every edit goes
 * through wstaw, which stores a place only when UkladFps.wolne accepts it, so a rejected move
 * leaves the last accepted change in effect. Changes stay in local state until Save passes them to
 * e.zapisz; Cancel discards them and Reset empties them. nazwaFps supplies the panel title and
 * SuwakFps draws the two sliders.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.UkladFps
import kotlin.math.roundToInt

/**
 * Fixed roles are matched first. Any role starting with "bron" becomes "Weapon " plus its last
 * character, so "bron3" gives "Weapon 3". Otherwise the pad name is used, then napisFps, and
 * finally the raw role string.
 */
private fun nazwaFps(rola: String) = when {
    rola == "strzal" -> tr("Strzał", "Fire")
    rola == "strzal2" -> tr("Drugi strzał", "Second fire")
    rola == "cel" -> tr("Celownik", "Aim")
    rola == "skok" -> tr("Skok", "Jump")
    rola == "kuc" -> tr("Kucanie", "Crouch")
    rola == "przeladuj" -> tr("Przeładowanie", "Reload")
    rola == "ust" -> tr("Ustawienia", "Settings")
    rola == "ver" -> tr("Zmiana układu", "Layout switch")
    rola == "esc" -> "Esc"
    rola == "mysz" -> tr("Wyjście do myszki", "Exit to mouse")
    rola.startsWith("bron") -> tr("Broń ", "Weapon ") + rola.takeLast(1)
    nazwaPada(rola) != null -> nazwaPada(rola)!!
    else -> napisFps(rola) ?: rola
}

/**
 * Napis przycisku pada dla roli [rola]: w trybie "P" znaki i nazwy jak na padzie z symbolami, w
 * pozostałych litery i skróty pada z literami. Null, gdy rola nie jest przyciskiem pada.
 */
internal fun nazwaPada(rola: String): String? {
    val p = GraObraz.tryb == "P"
    return when (rola) {
        "pa" -> if (p) "✕" else "A"
        "pb" -> if (p) "○" else "B"
        "px" -> if (p) "□" else "X"
        "py" -> if (p) "△" else "Y"
        "lb" -> if (p) "L1" else "LB"
        "rb" -> if (p) "R1" else "RB"
        "lt" -> if (p) "L2" else "LT"
        "rt" -> if (p) "R2" else "RT"
        "l3" -> "L3"
        "r3" -> "R3"
        "back" -> if (p) "Select" else "Back"
        "start" -> "Start"
        "lg" -> tr("Lewa gałka", "Left stick")
        "pg" -> tr("Prawa gałka", "Right stick")
        "krzyz" -> tr("Krzyżak", "D-pad")
        else -> null
    }
}

/**
 * Znak przycisku pada bez ikony: symbole pada "P" (krzyżyk, kółko, kwadrat, trójkąt) rysowane
 * kreską, reszta jako napis z [nazwaPada]. [sr] to średnica przycisku w dp.
 */
@Composable
internal fun ZnakPada(rola: String, sr: Float, kolor: Color) {
    val symbol = GraObraz.tryb == "P" && rola in setOf("pa", "pb", "px", "py")
    if (!symbol) {
        Text(nazwaPada(rola) ?: "", color = kolor, fontSize = (sr * .26f).sp,
            fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        return
    }
    Canvas(Modifier.size((sr * .42f).dp)) {
        val k = Stroke(width = size.minDimension * .12f)
        val r = size.minDimension / 2f
        val c = center
        when (rola) {
            "pa" -> {
                drawLine(kolor, Offset(c.x - r * .8f, c.y - r * .8f), Offset(c.x + r * .8f, c.y + r * .8f), k.width)
                drawLine(kolor, Offset(c.x + r * .8f, c.y - r * .8f), Offset(c.x - r * .8f, c.y + r * .8f), k.width)
            }
            "pb" -> drawCircle(kolor, r * .85f, c, style = k)
            "px" -> drawRect(kolor, Offset(c.x - r * .8f, c.y - r * .8f), Size(r * 1.6f, r * 1.6f), style = k)
            "py" -> drawPath(Path().apply {
                moveTo(c.x, c.y - r * .85f); lineTo(c.x + r * .85f, c.y + r * .65f)
                lineTo(c.x - r * .85f, c.y + r * .65f); close()
            }, kolor, style = k)
        }
    }
}

/** Edytor przycisków FPS: podgląd przycisków na ekranie i panel edycji wybranego. */
@Composable
fun UstawianieFps(w: Float, h: Float, e: EdytorFps, koniec: () -> Unit) {
    // Default places keyed by role; their sr is the base size that every stored size ratio is
    // relative to.
    val mapa = e.zwykle.associateBy { it.rola }
    // Roles in e.stale are drawn but cannot be selected or moved; only the remaining roles take
    // part in selection and cycling.
    val moje = mapa.keys - e.stale
    // Working copy of the changes; every edit modifies only this until Save.
    var zmiany by remember { mutableStateOf(e.zmiany) }
    // Starts on "strzal" when it is editable, otherwise on "pa".
    var wybrany by remember { mutableStateOf(if ("strzal" in moje) "strzal" else "pa") }
    // Non-null only while a drag is in progress; it holds the place under the finger, which may
    // differ from the stored one.
    var ciagniety by remember { mutableStateOf<UkladFps.Miejsce?>(null) }
    // false: przeciągany przycisk dostaje czerwony rant
    var widoczny by remember { mutableStateOf(true) }

    // Recomputed from zmiany on every call, so it always reflects the latest accepted edit.
    fun lista(): List<UkladFps.Miejsce> = e.moje(zmiany)

    // first throws when the role is missing, so the role must be present in the list that e.moje
    // returns.
    fun miejsce(r: String) = lista().first { it.rola == r }

    // zapisuje miejsce jako zmianę względem ekranu i wzorca; false, gdy nie jest wolne
    fun wstaw(nowe: UkladFps.Miejsce): Boolean {
        // Both the free-space check and the stored change use the place returned by
        // UkladFps.wEkranie, not nowe itself.
        val n = UkladFps.wEkranie(nowe, w, h)
        if (!UkladFps.wolne(n, lista())) return false
        // Position is stored as a fraction of the screen and size as a ratio to the default. For
        // example, x 400 on a width of 800 gives 0.5, and sr 90 over a base of 60 gives 1.5.
        zmiany = zmiany + (n.rola to UkladFps.Zmiana(n.x / w, n.y / h, n.sr / mapa.getValue(n.rola).sr, n.krycie, n.ukryty))
        return true
    }

    // zmniejsza skalę co 0,02, aż przycisk się zmieści, ale nie poniżej obecnej
    fun rozmiar(skala: Float) {
        val m = miejsce(wybrany)
        val baza = mapa.getValue(wybrany).sr
        var s = skala
        // Tries the requested scale first, then steps down by 0.02 while still above the current
        // ratio. At a current ratio of 1.0 and a request of 1.1, it tries 1.1, 1.08, 1.06 and so
        // on, keeping the first one that fits. A request below the current ratio that does not fit
        // stops after one try, so the size stays unchanged.
        while (!wstaw(m.copy(sr = baza * s))) {
            s -= .02f
            if (!(s > m.sr / baza)) break
        }
    }

    fun nastepny(krok: Int) {
        val l = moje.toList()
        // Adding l.size keeps the index non-negative for a step of -1: from index 0 of five roles,
        // (0 - 1 + 5) % 5 = 4 wraps to the last. If wybrany is not in the list, indexOf gives -1
        // and a forward step lands on index 0.
        wybrany = l[(l.indexOf(wybrany) + krok + l.size) % l.size]
        KontrolerFps.Haptyka.przycisk()
    }

    // Without its own colours, the editor uses theme colours over an opaque Kawa.tlo background;
    // with them, the backdrop is a translucent tint.
    val b = e.barwy ?: barwyMotywu()

    Box(
        Modifier.fillMaxSize()
            .then(
                if (e.barwy == null) Modifier.background(Kawa.tlo)
                else Modifier
                    .background(b.tlo.copy(alpha = .35f))
                    // pochłania stuknięcia w tło
                    .pointerInput(Unit) { detectTapGestures {} }
            ),
    ) {
        // Keying by role keeps each button's pointerInput state attached to its role while the
        // list is rebuilt.
        for (m in lista()) key(m.rola) {
            // przeciągany przycisk rysowany w miejscu palca
            val poz = if ((ciagniety ?: m).rola == m.rola) ciagniety ?: m else m
            // True only for the dragged button while wstaw rejects its current finger position;
            // this turns its rim to Kawa.blad.
            val ukrytyWybrany = ciagniety != null && poz === ciagniety && !widoczny
            // x and y are centre coordinates in dp, so the offset subtracts half of sr to get the
            // top-left corner.
            Box(
                Modifier
                    .offset((poz.x - poz.sr / 2).dp, (poz.y - poz.sr / 2).dp)
                    .size(poz.sr.dp)
                    .then(
                        if (m.rola in e.stale) Modifier
                        else Modifier
                            .pointerInput(m.rola) {
                                // requireUnconsumed = false lets a touch select the button even
                                // though the drag detector consumes the pointer changes.
                                awaitEachGesture {
                                    awaitFirstDown(requireUnconsumed = false)
                                    wybrany = m.rola
                                }
                            }
                            .pointerInput(m.rola, w, h) {
                                // Drag start copies the stored place into ciagniety. Ending or
                                // cancelling clears it, so the button is drawn from zmiany again,
                                // at its last accepted position.
                                detectDragGestures(
                                    onDragStart = { ciagniety = miejsce(m.rola) },
                                    onDragEnd = { ciagniety = null; widoczny = true },
                                    onDragCancel = { ciagniety = null; widoczny = true },
                                ) { zmiana, przesuniecie ->
                                    zmiana.consume()
                                    val p = ciagniety ?: return@detectDragGestures
                                    // Drag offsets arrive in pixels and are converted to dp
                                    // because places are kept in dp.
                                    val n = p.copy(x = p.x + przesuniecie.x.toDp().value, y = p.y + przesuniecie.y.toDp().value)
                                    ciagniety = n
                                    // ciagniety keeps following the finger even where wstaw
                                    // refuses the spot; only accepted steps reach zmiany.
                                    widoczny = wstaw(n)
                                }
                            }
                    )
                    .border(
                        when {
                            // The selected button gets a 3 dp rim. With own colours, the others
                            // get a 2 dp rim in half-transparent obwodka; without them, they get
                            // no rim.
                            wybrany == m.rola -> 3.dp
                            e.barwy != null -> 2.dp
                            else -> 0.dp
                        },
                        when {
                            ukrytyWybrany -> Kawa.blad
                            wybrany == m.rola -> if (e.barwy == null) Kawa.tekst else b.akcent
                            else -> b.obwodka?.copy(alpha = .5f) ?: Color.Transparent
                        },
                        CircleShape,
                    )
                    .padding(if (wybrany == m.rola) 5.dp else 0.dp)
                    .alpha(if (poz.ukryty || m.rola in e.stale) .2f else poz.krycie)
                    .background(if (m.rola.startsWith("strzal")) b.akcent else b.tlo, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Fire buttons are filled with the accent colour, so their content uses naAkcencie
                // instead of tekst.
                val kolor = if (m.rola.startsWith("strzal")) b.naAkcencie else b.tekst
                // With own colours, the mouse-exit role shows "x" instead of its ikonaFps icon,
                // and "krzyz" always shows "plus".
                val ikona = when {
                    m.rola == "mysz" && e.barwy != null -> "x"
                    m.rola == "krzyz" -> "plus"
                    else -> ikonaFps(m.rola)
                }
                when {
                    // Pad roles without an icon draw ZnakPada. Icons take 42% of the button size
                    // and text 20%, so a 60 dp button gets a 25.2 dp icon.
                    ikona == null && nazwaPada(m.rola) != null -> ZnakPada(m.rola, poz.sr, kolor)
                    ikona != null -> Ik(ikona, kolor, rozmiar = (poz.sr * .42f).dp)
                    else -> Text(napisFps(m.rola) ?: "", color = kolor, fontSize = (poz.sr * .2f).sp,
                        fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                }
            }
        }

        // panel edycji wybranego przycisku, schowany na czas przeciągania
        if (ciagniety == null) Column(
            Modifier
                .align(Alignment.TopCenter).padding(top = 6.dp)
                .width(290.dp)
                .heightIn(max = (h - 12).dp)
                .background(Kawa.karta.copy(alpha = .95f), Wyglad.R_DUZY)
                // stuknięcia w panel nie docierają do tła
                .pointerInput(Unit) { detectTapGestures {} }
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Read during composition, so the sliders and the Hide/Show label follow the stored
            // place; the panel is not shown during a drag anyway.
            val m = miejsce(wybrany)
            Row(
                Modifier.fillMaxWidth().height(38.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MalyPrzycisk("‹", Modifier.width(44.dp), false, null) { nastepny(-1) }
                Text(nazwaFps(wybrany), Modifier.weight(1f), color = Kawa.tekst,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
                MalyPrzycisk("›", Modifier.width(44.dp), false, null) { nastepny(1) }
            }
            // The slider shows the size as a ratio to the default, and changes go through rozmiar,
            // so a size that collides is reduced or refused.
            SuwakFps(tr("Rozmiar", "Size"), (m.sr / mapa.getValue(wybrany).sr), 0.6f..2f) { s ->
                rozmiar(s)
            }
            // Opacity changes also go through wstaw, so they are dropped whenever the current
            // place is not accepted as free.
            SuwakFps(tr("Widoczność", "Opacity"), m.krycie, 0.2f..1f) { p ->
                wstaw(miejsce(wybrany).copy(krycie = p))
            }
            Row(
                Modifier.fillMaxWidth().height(38.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each arrow nudges the selected button by 3 dp; a move into an occupied spot is
                // refused by wstaw.
                for ((ikona, dx, dy) in listOf(
                    Triple("←", -3f, 0f), Triple("↑", 0f, -3f), Triple("↓", 0f, 3f), Triple("→", 3f, 0f)
                )) MalyPrzycisk(ikona, Modifier.weight(1f), false, null) {
                    val p = miejsce(wybrany)
                    wstaw(p.copy(x = p.x + dx, y = p.y + dy))
                }
                // The settings and mouse-exit buttons never get a Hide button here.
                if (wybrany != "ust" && wybrany != "mysz") MalyPrzycisk(
                    if (m.ukryty) tr("Pokaż", "Show") else tr("Ukryj", "Hide"), Modifier.weight(1.9f), m.ukryty, null,
                ) {
                    val p = miejsce(wybrany)
                    if (!p.ukryty) {
                        wstaw(p.copy(ukryty = true))
                    } else {
                        // pokazany przycisk trafia na najbliższe wolne miejsce
                        val n = UkladFps.najblizejWolne(p.copy(ukryty = false), lista(), w, h)
                        // When no free spot is found, the button stays hidden and a message is
                        // shown instead.
                        if (n != null) wstaw(n) else Sterowanie.pokaz(tr("Brak miejsca", "No room"))
                    }
                }
            }
            Row(Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Reset empties the working changes, putting every button back at its default;
                // nothing is stored until Save.
                MalyPrzycisk(tr("Od nowa", "Reset"), Modifier.weight(1f), false, null) { zmiany = emptyMap() }
                // Cancel leaves e untouched, so the working changes are simply discarded.
                MalyPrzycisk(tr("Anuluj", "Cancel"), Modifier.weight(1f), false, null) { koniec() }
                MalyPrzycisk(tr("Zapisz", "Save"), Modifier.weight(1f), true, null) {
                    // The changes are passed to e.zapisz before koniec closes the editor.
                    e.zapisz(zmiany)
                    koniec()
                }
            }
        }
    }
}

/** Wiersz z nazwą, suwakiem i wartością w procentach. */
@Composable
private fun SuwakFps(nazwa: String, wartosc: Float, zakres: ClosedFloatingPointRange<Float>, ustaw: (Float) -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(nazwa, Modifier.width(78.dp), color = Kawa.tekst, fontSize = 13.sp, maxLines = 1)
        // The slider position is clamped to the range, while the label shows the unclamped value.
        // A size ratio of 2.3 puts the slider at its end but reads 230%.
        SuwakUst(
            wartosc.coerceIn(zakres), ustaw, Modifier.weight(1f), zakres,
        )
        Text(
            "${(wartosc * 100).roundToInt()}%", Modifier.width(44.dp), color = Kawa.tekstCichy,
            fontSize = 13.sp, textAlign = TextAlign.End, maxLines = 1,
        )
    }
}
