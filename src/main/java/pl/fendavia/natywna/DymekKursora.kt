/*
 * Draws a floating action bubble next to the current text selection. DymekKursora reads the
 * selection rectangle and the available actions, then measures its content. It asks
 * MiejsceMenu.licz for a position relative to padPoz and places the content inside a layout that
 * fills the constraints. The style depends on Opcje.dymek. The drop style shows the first action
 * in a pill, with an ellipsis toggle that flips the shared DymekPola.rozwiniete flag to reveal the
 * rest. The fan style puts up to six extra actions in circles around a large main one. Every
 * button uses dotykAkcji, which reports press state into local state that drives the pressed
 * colour.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.MiejsceMenu

/** Gest dotyku przycisku akcji [a]; stan wciśnięcia przekazuje do [wcisniety]. */
private fun Modifier.dotykAkcji(a: DymekPola.Akcja, wcisniety: (Boolean) -> Unit): Modifier =
    pointerInput(a.id) {
        // awaitEachGesture restarts the block for every new touch, so each gesture runs
        // dotykAkcjiGest afresh. Keying pointerInput on a.id restarts the handler when the button
        // is bound to a different action.
        awaitEachGesture {
            dotykAkcjiGest(wcisniety, a)
        }
    }

/**
 * Jeden dotyk przycisku akcji: puszczenie wykonuje akcję [a], przytrzymanie stawia ją na początku
 * dymka. Przez cały dotyk [wcisniety] dostaje true, na końcu false.
 */
private suspend fun AwaitPointerEventScope.dotykAkcjiGest(wcisniety: (Boolean) -> Unit, a: DymekPola.Akcja) {
    awaitFirstDown().consume()
    wcisniety(true)
    try {
        var puszczony = false
        val gora = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation().also { puszczony = true }
        }
        if (puszczony) {
            // A cancelled touch (null) runs nothing.
            if (gora != null) { gora.consume(); Sterowanie.wibruj(8); a.rob() }
            return
        }
        // przytrzymanie: akcja idzie na początek
        Sterowanie.wibruj(20)
        DymekPola.naGore(a)
        waitForUpOrCancellation()?.consume()
    } finally {
        wcisniety(false)
    }
}

/** Dymek kursora przy zaznaczeniu: kropla albo wachlarz okręgów, zależnie od `Opcje.dymek`.
 *  Widok mierzy się i umiejscawia sam względem [padPoz], a miejsce liczy [MiejsceMenu]. */
@Composable
fun DymekKursora(padPoz: Offset) {
    // Nothing is emitted without a selection rectangle or with an empty action list, so the later
    // akcje.first() calls cannot fail on an empty list.
    val z = MenuZazn.prostokat ?: return
    val akcje = DymekPola.dostepne()
    if (akcje.isEmpty()) return
    val gestosc = LocalDensity.current
    // All sizes are converted to pixels because MiejsceMenu.licz mixes them with measured widths
    // and constraints, which are already in px.
    val rozmiarOgonka = with(gestosc) { 25.sp.toPx() }
    val odstep = with(gestosc) { 8.dp.toPx() }
    val kropla = with(gestosc) { 34.dp.toPx() }
    val pastylka = with(gestosc) { 8.dp.toPx() }
    val marg = with(gestosc) { 66.dp.toPx() }
    // czy dymek leży nad zaznaczeniem; ustalane przy pomiarze
    var pokazDymek by remember { mutableStateOf(true) }
    val dymek = Modifier
        .layout { miernik, ogr ->
            val m = miernik.measure(ogr.copy(minWidth = 0, minHeight = 0))
            // Selection edges are shifted by padPoz into this layout's coordinates. For example,
            // left 100, right 300 and padPoz.x 20 give a horizontal centre of 180.
            val kad = MiejsceMenu.licz(
                z.top - padPoz.y,
                z.bottom - padPoz.y,
                (z.left + z.right) / 2f - padPoz.x,
                m.width,
                m.height,
                ogr.maxWidth,
                ogr.maxHeight,
                rozmiarOgonka,
                odstep,
                kropla,
                pastylka,
                marg,
            )
            // Only the exact result "nad" counts as above; any other value of gdzie is treated as
            // below. State is written only when it changes, so repeated measures with the same
            // result do not trigger recomposition.
            val nad = kad.gdzie == "nad"
            if (pokazDymek != nad) pokazDymek = nad
            // The layout reports the full maximum size, so kad.x and kad.y act as offsets within
            // the whole area rather than within the bubble's own bounds.
            layout(ogr.maxWidth, ogr.maxHeight) {
                m.place(kad.x, kad.y)
            }
        }
        .pointerInput(Unit) {
            // dotknięcia obok przycisków nie trafiają do widoku pod dymkiem
            detectTapGestures { }
        }

    Box(modifier = dymek, contentAlignment = Alignment.TopStart) {
        // pokazDymek is read here in composition, so a change made during measurement recomposes
        // the drop with the new above or below placement.
        if (Opcje.dymek == "wachlarz") DymekWachlarz(akcje) else DymekKropla(akcje, pokazDymek)
    }
}

/** Kropla przy zaznaczeniu: główna akcja w pastylce, reszta w rozwijanym ogonku
 *  nad pastylką albo pod nią. */
@Composable
private fun DymekKropla(akcje: List<DymekPola.Akcja>, nad: Boolean) {
    // The first action is always the main one shown in the pill; the rest go to the expandable
    // list.
    val a0 = akcje.first()
    val reszta = akcje.drop(1)
    val ksztalt = RoundedCornerShape(24.dp)
    val pastylka: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .shadow(8.dp, ksztalt)
                .background(Kawa.karta, ksztalt)
                .border(1.dp, Kawa.linia, ksztalt)
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keying by id keeps the pressed flag tied to the action rather than to its position
            // in the list.
            key(a0.id) {
                var wcisnieta by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .height(44.dp)
                        .background(
                            if (wcisnieta) Kawa.akcent.copy(alpha = 0.8f) else Kawa.akcent,
                            RoundedCornerShape(20.dp),
                        )
                        .dotykAkcji(a0) { wcisnieta = it }
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Ik(nazwa = a0.ikona, kolor = Kawa.naAkcencie, rozmiar = 18.dp)
                    Text(
                        text = a0.napis,
                        color = Kawa.naAkcencie,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
            // The ellipsis toggle appears only when there is at least one further action.
            if (reszta.isNotEmpty()) {
                // przycisk rozwijania ogonka z resztą akcji
                Box(
                    modifier = Modifier
                        .size(52.dp, 44.dp)
                        .background(
                            if (DymekPola.rozwiniete) Kawa.kartaMocna else Color.Transparent,
                            RoundedCornerShape(20.dp),
                        )
                        .pointerInput(Unit) {
                            // The expansion flag lives on DymekPola rather than in remember. The
                            // same value drives this button's background and the rozwinieta check
                            // below.
                            detectTapGestures { DymekPola.rozwiniete = !DymekPola.rozwiniete }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Ik(nazwa = "ellipsis", kolor = Kawa.tekst)
                }
            }
        }
    }

    val kolumna: @Composable () -> Unit = {
        val f = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier
                .width(224.dp)
                .shadow(8.dp, f)
                .background(Kawa.karta, f)
                .border(1.dp, Kawa.linia, f)
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row is 212 dp wide, which exactly fills the 224 dp column minus 6 dp padding on
            // each side.
            for (a in reszta) {
                key(a.id) {
                    var wcisnieta by remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier
                            .height(46.dp)
                            .width(212.dp)
                            .background(
                                if (wcisnieta) Kawa.kartaMocna else Color.Transparent,
                                RoundedCornerShape(12.dp),
                            )
                            .dotykAkcji(a) { wcisnieta = it }
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Ik(nazwa = a.ikona, kolor = Kawa.tekst, rozmiar = 18.dp)
                        Text(a.napis, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
        }
    }

    // ogonek nad pastylką, gdy dymek leży nad zaznaczeniem, inaczej pod nią
    val rozwinieta = DymekPola.rozwiniete && reszta.isNotEmpty()
    // When the bubble sits above the selection, the list is emitted before the pill and extends
    // upward. Otherwise it is emitted after the pill and extends downward, so it grows away from
    // the selection in both cases.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (rozwinieta && nad) kolumna()
        pastylka()
        if (rozwinieta && !nad) kolumna()
    }
}

/** Wachlarz okręgów: główna akcja w dużym kole, reszta w mniejszych kołach wokół. */
@Composable
private fun DymekWachlarz(akcje: List<DymekPola.Akcja>) {
    // (x, y) kół wachlarza w dp
    val pozycje = listOf(52 to 18, 196 to 18, 4 to 74, 244 to 74, 60 to 98, 188 to 98)
    // At most six extra actions are shown, and any beyond the number of positions are dropped.
    // Index i pairs each circle with pozycje[i].
    val kola = akcje.drop(1).take(pozycje.size)
    // The height matches the lowest circle in use. One or two circles sit at y 18 and end at 70,
    // giving 72. Three or four reach y 74 and end at 126. Five or six reach y 98 and end at 150.
    val wysokosc = when {
        kola.size > 4 -> 150
        kola.size <= 2 -> 72
        else -> 126
    }
    Box(modifier = Modifier.size(300.dp, wysokosc.dp), contentAlignment = Alignment.TopStart) {
        key(akcje.first().id) {
            // A 72 dp circle at x 114 is centred at 150, the middle of the 300 dp box, at the top.
            KoloAkcji(akcje.first(), x = 114.dp, y = 0.dp, srednica = 72.dp, glowne = true)
        }
        kola.forEachIndexed { i, a ->
            key(a.id) {
                KoloAkcji(a, x = pozycje[i].first.dp, y = pozycje[i].second.dp, srednica = 52.dp, glowne = false)
            }
        }
    }
}

/** Okrągły przycisk akcji wachlarza; [glowne] to większe koło w kolorze akcentu. */
@Composable
private fun KoloAkcji(a: DymekPola.Akcja, x: Dp, y: Dp, srednica: Dp, glowne: Boolean) {
    // The pressed flag needs no key here because each caller wraps KoloAkcji in key(a.id).
    var wcisnieta by remember { mutableStateOf(false) }
    // A pressed main circle dims its accent colour, while a pressed small circle switches to
    // kartaMocna.
    val tlo = when {
        wcisnieta && glowne -> Kawa.akcent.copy(alpha = 0.8f)
        wcisnieta -> Kawa.kartaMocna
        glowne -> Kawa.akcent
        else -> Kawa.karta
    }
    val tekst = if (glowne) Kawa.naAkcencie else Kawa.tekst
    // Only the small circles get a border; the main circle relies on its accent fill.
    val obwod = if (glowne) Modifier else Modifier.border(1.dp, Kawa.linia, CircleShape)
    Column(
        modifier = Modifier
            .offset(x = x, y = y)
            .size(srednica)
            .shadow(6.dp, CircleShape)
            .background(tlo, CircleShape)
            .then(obwod)
            .dotykAkcji(a) { wcisnieta = it },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ik(nazwa = a.ikona, kolor = tekst, rozmiar = if (glowne) 22.dp else 18.dp)
        // The short label krotko is used because the circles are too narrow for the full napis.
        // The line is limited to one so the text does not push the icon out of the circle.
        Text(
            text = a.krotko,
            color = tekst,
            fontSize = (if (glowne) 13 else 10).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (if (glowne) 15 else 12).sp,
            maxLines = 1,
        )
    }
}
