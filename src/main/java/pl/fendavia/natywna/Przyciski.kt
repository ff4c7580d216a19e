/*
 * Picks the layout, typing flag and save action for the chosen set (TV sets versus regular
 * control), builds stable keys for layout slots, and draws a button that follows its rectangle.
 * Ruchome keeps one Animatable per button: a change of rectangle moves it by snap or spring, and a
 * drop announced through Przestaw (zrzutNr, zrzutKlucz, zrzutZ) makes the matching button jump to
 * the drop point and travel back. Opcje.mniejRuchu swaps every animation for an instant snap.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.Uklad

private const val SUWAK_RUCH_DP = 4f
private const val SUWAK_TRZYMAJ_MS = 500L

// Wybrany zestaw; null = zwykłe sterowanie.
val LocalZestaw = compositionLocalOf<Zestaw?> { null }

/**
 * True, gdy kostka jest zmniejszona — ikony rysują się wtedy mniejsze. Defaults to false when
 * nothing provides it; because it is a compositionLocalOf, only the readers recompose when a
 * provided value changes.
 */
val LocalMalaKostka = compositionLocalOf { false }

// Sprężyna, którą przyciski dochodzą na swoje miejsce.
private val SPREZYNA = spring<Offset>(dampingRatio = 0.82f, stiffness = 520f)

/** Aktywny układ: w trybie TV — układ TV; zwykły — układ sterowania. */
fun ukladZ(z: Zestaw?): Uklad = if (z?.tv == true) Tv.uklad else Sterowanie.uklad
/**
 * For a TV set the flag comes from the set's own dol field; otherwise from Sterowanie.pisanie.
 */
fun piszeZ(z: Zestaw?): Boolean = if (z?.tv == true) z.dol else Sterowanie.pisanie
fun zapiszZ(z: Zestaw?) { if (z?.tv == true) Tv.zapiszUklad() else Sterowanie.zapiszUklad() }
/**
 * Without a set the key falls back to "pad".
 */
internal fun kluczZ(z: Zestaw?): String = z?.klucz ?: "pad"

// Klucz każdego slotu: "id|l#n", gdzie n liczy powtórzenia tej samej pary id|l.
internal fun klucze(lista: List<Slot>): List<String> {
    // Counts each id|l pair seen so far, so duplicates still get distinct keys: slots a|x, a|x,
    // b|y give a|x#0, a|x#1, b|y#0.
    val ile = HashMap<String, Int>()
    return lista.map { slot ->
        val n = ile["${slot.id}|${slot.l}"] ?: 0
        ile["${slot.id}|${slot.l}"] = n + 1
        "${slot.id}|${slot.l}#$n"
    }
}

/**
 * Przycisk rysowany w miejscu [pole]; po zmianie pola przeskakuje albo dochodzi sprężyną.
 * Po zrzucie tego przycisku (Przestaw) startuje z miejsca zrzutu i wraca na pole.
 */
@Composable
internal fun Ruchome(pole: Rect, klucz: String?, tresc: @Composable (Modifier) -> Unit) {
    // The initial value is used only on first composition; later positions arrive through the
    // effects below.
    val poz = remember { Animatable(pole.topLeft, Offset.VectorConverter) }
    // The drop effect restarts only on zrzutNr, so reading cel after the snap sends the button
    // back to the rectangle it holds now, not the one from when the drop began.
    val cel by rememberUpdatedState(pole.topLeft)  // zawsze bieżące miejsce — bez zacięcia
    var leci by remember { mutableStateOf(false) }
    // Nowe pole: skok przy mniejszym ruchu, inaczej sprężyna.
    LaunchedEffect(pole.topLeft) {
        if (Opcje.mniejRuchu) poz.snapTo(pole.topLeft) else poz.animateTo(pole.topLeft, SPREZYNA)
    }
    // Zrzut wykrywany po numerze; dotyczy tylko przycisku o kluczu zrzutu.
    LaunchedEffect(Przestaw.zrzutNr) {
        // A button with no key never reacts to drops.
        val mojKlucz = klucz ?: return@LaunchedEffect
        if (Przestaw.zrzutKlucz != mojKlucz) return@LaunchedEffect
        leci = true
        try {
            poz.snapTo(Przestaw.zrzutZ)
            // Clearing the key marks this drop as consumed.
            Przestaw.zrzutKlucz = null
            // The finally block resets leci even if the animation is cancelled.
            if (Opcje.mniejRuchu) poz.snapTo(cel) else poz.animateTo(cel, SPREZYNA)
        } finally { leci = false }
    }
    val d = LocalDensity.current
    // Width and height are converted from the rectangle's pixels to dp for size().
    val w = with(d) { (pole.right - pole.left).toDp() }
    val h = with(d) { (pole.bottom - pole.top).toDp() }
    tresc(
        Modifier
            // w trakcie powrotu ze zrzutu nad innymi przyciskami
            .zIndex(if (leci) 1f else 0f)
            .offset { poz.value.round() }
            .size(w, h)
    )
}
