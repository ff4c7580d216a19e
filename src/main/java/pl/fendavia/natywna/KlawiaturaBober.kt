/*
 * The Bober on-screen keyboard: four rows of keys for the layer in KlawBober.warstwa, drawn in the
 * island colour like KlawiaturaCyfr. Every key runs its touch through KlawiszPointerHandler
 * (klawiszGest), which hands the result to KlawBober. The keyboard owns the shared gesture state:
 * the list of Polish variants (dym, wyb), the space-bar trackpad flag (kurTryb), and it draws the
 * press preview (KlawBober.podglad) and that list above the keys. Without top content of its own
 * (pasek or przelacznik) the shortcut row RzadNadKlawiatura stands above the keys, its "More"
 * panel replaces them while RzadKlaw.wiecej is set, and DuszekRzedu draws a dragged button.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Wysokość klawisza i odstęp rzędów. */
private val KLAWISZ = 44.dp
private val ODSTEP = 6.dp

/**
 * Klawiatura Bober. [przelacznik] albo [pasek] to własna treść nad klawiszami (bez niej stoi tam
 * rząd skrótów); [ikonaEnter] i [kolorEnter] zmieniają klawisz Enter; [powiedz] dostaje
 * przełączenia trybu („mysz”, „mow”) zamiast pilota; [kontekst] "search" daje Enterowi lupę.
 */
@Composable
fun KlawiaturaBober(
    modifier: Modifier = Modifier,
    przelacznik: (@Composable () -> Unit)? = null,
    ikonaEnter: String? = null,
    kolorEnter: Color? = null,
    pasek: (@Composable () -> Unit)? = null,
    powiedz: ((String) -> Unit)? = null,
    kontekst: String = "",
) {
    val gora = pasek ?: przelacznik
    // Barwy jak w KlawiaturaCyfr: napis z alfą na barwie wyspy.
    val wyspa = Kawa.wyspa
    val napis = if (Kawa.ciemny) Kawa.tekst else Kawa.wyspaTekst
    val klawZwykle = napis.copy(alpha = 0.14f).compositeOver(wyspa)
    val klawAkcent = napis.copy(alpha = 0.26f).compositeOver(wyspa)

    val ctx = LocalContext.current
    LaunchedEffect(Unit) { AutoKor.wczytaj(ctx) }
    // Rząd skrótów widać, dopóki klawiatura stoi bez własnej górnej treści.
    DisposableEffect(gora == null) {
        if (gora == null) RzadKlaw.widoczny = true
        KlawiaturaBoberDisposeEffect(gora)
    }
    if (powiedz != null) {
        DisposableEffect(powiedz) {
            KlawBober.trybCel = powiedz
            onDispose { if (KlawBober.trybCel === powiedz) KlawBober.trybCel = null }
        }
    }

    // Wspólny stan gestów klawiszy: lista polskich liter, wybrana pozycja, gładzik na spacji.
    val dym = remember { mutableStateOf<String?>(null) }
    val wyb = remember { mutableStateOf(0) }
    val kurTryb = remember { mutableStateOf(false) }
    var korzen by remember { mutableStateOf(Offset.Zero) }
    val enter = ikonaEnter ?: if (kontekst == "search") "search" else "corner-down-left"

    Box(
        modifier
            .background(wyspa, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .onGloballyPositioned { korzen = it.positionInRoot() },
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(ODSTEP),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (gora != null) gora() else RzadNadKlawiatura(napis, klawAkcent)
            if (gora == null && RzadKlaw.wiecej) {
                PanelWiecej(napis, klawAkcent, KLAWISZ * 4 + ODSTEP * 3)
            } else {
                Rzedy(napis, klawZwykle, klawAkcent, enter, kolorEnter, dym, wyb, kurTryb)
            }
        }
        Podglad(korzen, napis, klawAkcent, dym.value, wyb.value)
        if (gora == null) DuszekRzedu(korzen, napis)
    }
}

/** Cztery rzędy klawiszy bieżącej warstwy. */
@Composable
private fun Rzedy(
    napis: Color, zwykly: Color, akcent: Color, enter: String, kolorEnter: Color?,
    dym: MutableState<String?>, wyb: MutableState<Int>, kurTryb: MutableState<Boolean>,
) {
    val warstwa = KlawBober.warstwa
    val rzedy = KlawBober.WARSTWY[warstwa] ?: KlawBober.WARSTWY.getValue("abc")
    val litery = warstwa == "abc"
    @Composable
    fun RowScope.Znak(c: Char, waga: Float, rzad: Int) {
        val pl = if (litery) KlawBober.PL[c] else null
        Klawisz("c:$c", waga, zwykly, napis, dym, wyb, kurTryb, pl, rzad) { kolor ->
            Text(KlawBober.duza(c.toString()), color = kolor, fontSize = 21.sp)
        }
    }
    val wiersz = Modifier.widthIn(max = 560.dp).fillMaxWidth().height(KLAWISZ)
    val bok = Arrangement.spacedBy(4.dp)
    Row(wiersz, horizontalArrangement = bok) { rzedy[0].forEach { Znak(it, 1f, 0) } }
    Row(wiersz, horizontalArrangement = bok) {
        // Krótszy drugi rząd stoi w środku, jak na zwykłej klawiaturze.
        val luz = (10 - rzedy[1].length) / 2f
        if (luz > 0f) Spacer(Modifier.weight(luz))
        rzedy[1].forEach { Znak(it, 1f, 1) }
        if (luz > 0f) Spacer(Modifier.weight(luz))
    }
    Row(wiersz, horizontalArrangement = bok) {
        if (litery) {
            val shift = KlawBober.shift
            Klawisz("shift", 1.5f, if (shift > 0) Kawa.akcent else akcent, if (shift > 0) Kawa.naAkcencie else napis, dym, wyb, kurTryb) { kolor ->
                // Przy blokadzie (2) pod strzałką stoi kreska.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Znaczek("arrow-big-up", "⇧", kolor)
                    if (shift == 2) Box(Modifier.padding(top = 2.dp).size(14.dp, 2.dp).background(kolor))
                }
            }
        } else {
            val dalej = if (warstwa == "123") "#+=" else "123"
            Klawisz("w:$dalej", 1.5f, akcent, napis, dym, wyb, kurTryb) { kolor -> Napis(dalej, kolor) }
        }
        // Rząd symboli ma pięć klawiszy, więc są szersze: razem z bokami zawsze 10 jednostek.
        val waga = 7f / rzedy[2].length
        rzedy[2].forEach { Znak(it, waga, 2) }
        Klawisz("bksp", 1.5f, akcent, napis, dym, wyb, kurTryb) { kolor -> Znaczek("delete", "⌫", kolor) }
    }
    Row(wiersz, horizontalArrangement = bok) {
        val inna = if (litery) "123" else "abc"
        Klawisz("w:$inna", 1.5f, akcent, napis, dym, wyb, kurTryb) { kolor -> Napis(inna, kolor) }
        Klawisz("sys", 1f, akcent, napis, dym, wyb, kurTryb) { kolor -> Znaczek("keyboard", "⌨", kolor) }
        Klawisz("mysz", 1f, akcent, napis, dym, wyb, kurTryb) { kolor -> Znaczek("mouse-pointer", "➚", kolor) }
        // Spacja świeci, gdy działa na niej gładzik kursora.
        Klawisz("spacja", 3.5f, if (kurTryb.value) Kawa.akcent else zwykly, if (kurTryb.value) Kawa.naAkcencie else napis, dym, wyb, kurTryb) { kolor ->
            Napis(tr("spacja", "space"), kolor.copy(alpha = 0.7f))
        }
        Klawisz("mow", 1f, akcent, napis, dym, wyb, kurTryb) { kolor -> Znaczek("mic", "🎤", kolor) }
        Klawisz("enter", 2f, kolorEnter ?: Kawa.akcent, Kawa.naAkcencie, dym, wyb, kurTryb) { kolor -> Znaczek(enter, "⏎", kolor) }
    }
}

/** Jeden klawisz: tło, treść i cały dotyk przez [KlawiszPointerHandler]. */
@Composable
private fun RowScope.Klawisz(
    k: String, waga: Float, tlo: Color, kolor: Color,
    dym: MutableState<String?>, wyb: MutableState<Int>, kurTryb: MutableState<Boolean>,
    pl: String? = null, rzad: Int = -1,
    tresc: @Composable (Color) -> Unit,
) {
    val g = LocalDensity.current
    val miejsce = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val wcis = remember { mutableStateOf(false) }
    val napis = if (k.startsWith("c:")) KlawBober.duza(k.substring(2)) else k
    val napisTeraz = rememberUpdatedState(napis)
    val plTeraz = rememberUpdatedState(pl)
    val przes = remember { mutableStateOf(0.dp) }
    val przesY = remember { mutableStateOf<Dp?>(null) }
    var szerDp by remember { mutableStateOf(0f) }
    // Litery uczą model trafiania: gdzie w klawiszu pada palec (dp od środka).
    val ucz: ((Float, Float) -> Unit)? = if (k.startsWith("c:") && rzad >= 0) {
        { dx, dy -> Trafianie.dotyk(k[2].lowercaseChar(), dx, szerDp, dy) }
    } else null
    val uczTeraz = rememberUpdatedState(ucz)
    val obsluga = remember(k) {
        with(g) {
            KlawiszPointerHandler(
                k, miejsce, g, 40.dp.toPx(), 28.dp.toPx(), 12.dp.toPx(), 6.dp.toPx(),
                wcis, napisTeraz, przes, przesY, plTeraz, kurTryb, dym, wyb, uczTeraz,
            )
        }
    }
    val wcisniety = wcis.value
    Box(
        Modifier.weight(waga).height(KLAWISZ)
            .onGloballyPositioned {
                miejsce[0] = it
                szerDp = it.size.width / g.density
            }
            .background(if (wcisniety) tlo.copy(alpha = 0.6f).compositeOver(Kawa.akcent) else tlo, RoundedCornerShape(10.dp))
            .pointerInput(k, obsluga),
        contentAlignment = Alignment.Center,
    ) { tresc(kolor) }
}

/** Ikona klawisza, a gdy takiej ikony nie ma — znak zastępczy. */
@Composable
private fun Znaczek(ikona: String, znak: String, kolor: Color) {
    if (Ikony.jest(ikona)) Ik(ikona, kolor, rozmiar = 22.dp) else Napis(znak, kolor)
}

@Composable
private fun Napis(t: String, kolor: Color) {
    Text(t, color = kolor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** Podgląd wciśniętej litery i lista polskich liter nad nią; położenie z [KlawBober.podglad] (w korzeniu). */
@Composable
private fun Podglad(korzen: Offset, napis: Color, tlo: Color, lista: String?, wybrana: Int) {
    val p = KlawBober.podglad ?: return
    val g = LocalDensity.current
    val ksztalt = RoundedCornerShape(12.dp)
    if (lista == null) {
        // Dymek z literą: środek w punkcie podglądu.
        Box(
            Modifier
                .offset { IntOffset((p.x - korzen.x - 22.dp.toPx()).toInt(), (p.y - korzen.y - 30.dp.toPx()).toInt()) }
                .size(44.dp, 52.dp)
                .shadow(6.dp, ksztalt)
                .background(tlo.compositeOver(Kawa.wyspa), ksztalt),
            contentAlignment = Alignment.Center,
        ) { Text(p.napis, color = napis, fontSize = 26.sp) }
        return
    }
    // Lista: pierwsza pozycja nad palcem, każda kolejna o 40 dp w prawo (jak liczy klawiszGest).
    val szer = 40.dp
    Row(
        Modifier
            .offset { IntOffset((p.x - korzen.x - with(g) { (szer / 2).toPx() }).toInt(), (p.y - korzen.y - 30.dp.toPx()).toInt()) }
            .height(52.dp)
            .shadow(6.dp, ksztalt)
            .background(tlo.compositeOver(Kawa.wyspa), ksztalt),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lista.forEachIndexed { i, c ->
            Box(
                Modifier.width(szer).height(44.dp)
                    .background(if (i == wybrana) Kawa.akcent else Color.Transparent, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(KlawBober.duza(c.toString()), color = if (i == wybrana) Kawa.naAkcencie else napis, fontSize = 22.sp)
            }
        }
    }
}
