/*
 * Shows a horizontal row of miniature phone previews for choosing a theme, with the chosen one
 * centred. KaruzelaMotywow keeps the row and Motywy.wybrany in step along two paths. One effect
 * scrolls to the stored choice whenever it changes. A drag watcher, together with a pointer
 * handler, selects the phone nearest the centre once the finger is up and scrolling has stopped.
 * pozycja turns the scroll layout into a fractional index, dojedz keeps at most one scroll job
 * running, and TelefonMotywu draws each phone through telefonMini.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshotFlow
import kotlin.math.abs
import kotlin.math.roundToInt

// =============  Karuzela motywów — telefony i dotyk  =============

// Karuzela wyboru motywu: poziomy rząd mini-telefonów, wybrany ląduje na środku.
private val SZER_TELEFONU = 92.dp
/**
 * Together with SZER_TELEFONU this sets one item step, used for krokPx: 92dp + 12dp = 104dp, which
 * is 260px at density 2.5.
 */
private val ODSTEP_TELEFONOW = 12.dp

/**
 * The flags and the job slot live in remembered plain arrays, not Compose state, so writing them
 * never triggers recomposition; the effects and the pointer handler share them.
 */
@Composable
fun KaruzelaMotywow() {
    TytulZInfo(tr("Kolor", "Color"), Info(tr("Przesuń palcem albo stuknij telefon.", "Swipe or tap a phone."), ikona = "palette"))
    val lista = Motywy.DO_WYBORU
    val ciemny = isSystemInDarkTheme()
    val wyb = Motywy.wybrany
    val stan = rememberLazyListState()
    val zakres = rememberCoroutineScope()
    // pozycja and dojedz divide or multiply pixel distances by this to convert between pixels and
    // item indices, so every item is assumed to sit exactly one step from its neighbour.
    val krokPx = with(LocalDensity.current) { (SZER_TELEFONU + ODSTEP_TELEFONOW).toPx() }
    val job = remember { arrayOfNulls<Job>(1) }     // bieżący dojazd — nowy przerywa poprzedni
    // Both flags must be set before anything is picked from the centre. This stops a plain tap,
    // which sets only dotyk[0], from reselecting whatever is centred.
    val dotyk = remember { booleanArrayOf(false, false) } // [trwa gest palca, mierzymy przesuw]
    val pierw = remember { booleanArrayOf(true) }   // pierwsze ustawienie = skok do wyboru, bez animacji

    // Krok 1 — szyna zawsze pokazuje ZAPISANY motyw (także po wybraniu dotykiem).
    LaunchedEffect(wyb) {
        // If the stored id is not in the list, i is -1, so scrollToItem is skipped and dojedz
        // returns at once. While a finger is down nothing scrolls here, because the pointer
        // handler deals with the release.
        val i = lista.indexOfFirst { it.first == wyb }
        // The first run jumps straight to the choice, so opening the screen does not show a scroll
        // from item 0.
        if (pierw[0]) {
            // Pierwsze wejście: skok bez animacji.
            pierw[0] = false
            if (i >= 0) stan.scrollToItem(i)
        } else if (!dotyk[0]) {
            // Wybór bez palca na ekranie: płynny dojazd do nowego motywu.
            dojedz(job, zakres, krokPx, stan, i)
        }
    }

    // Krok 2 — palec prowadzi; po zatrzymaniu przewijania wybierany jest motyw ze środka.
    LaunchedEffect(stan) {
        // This runs as a separate coroutine because collect never returns; both collectors are
        // cancelled together with the effect.
        launch {
            stan.interactionSource.interactions.collect { interakcja ->
                if (interakcja is DragInteraction.Start) dotyk[1] = true
            }
        }
        // This fires on every change of isScrollInProgress. When a drag-started scroll, including
        // its snap fling, ends with no finger down, the centred item is picked. Clearing dotyk[1]
        // keeps the pointer handler from picking it again.
        snapshotFlow { stan.isScrollInProgress }.collect { trwa ->
            if (!trwa && !dotyk[0] && dotyk[1]) {
                dotyk[1] = false
                // Rounding picks the nearest item: 2.4 gives 2 and 2.6 gives 3.
                wybierzSrodek(lista, pozycja(stan, krokPx).roundToInt())
            }
        }
    }

    // The 156dp canvas, the 6dp gap and the 32dp label add up to 194dp, which leaves room for the
    // 1.06 selection scale.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(206.dp),
    ) {
        // contentPadding po bokach pozwala skrajnym telefonom stanąć na środku.
        val bok = ((maxWidth - SZER_TELEFONU) / 2).coerceAtLeast(0.dp)
        // The side padding bok, for example (360dp − 92dp) / 2 = 134dp, lets the first and last
        // phones reach the viewport centre, where the snap fling lines items up.
        LazyRow(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(lista.size, krokPx) {
                    // Palec na ekranie wstrzymuje dojazd; po puszczeniu bez przewijania wybieramy środek.
                    awaitEachGesture {
                        // The handler listens on the Initial pass and ignores consumption, so it
                        // sees the press before the row and the clickable phones do. It never
                        // consumes anything, so scrolling and taps still work.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        dotyk[0] = true
                        // Stops any running dojedz animation so it does not pull against the
                        // finger.
                        job[0]?.cancel()
                        // The loop waits until every pointer is lifted, so a gesture with several
                        // fingers ends only on the last release.
                        do {
                            val zdarzenie = awaitPointerEvent(PointerEventPass.Initial)
                        } while (zdarzenie.changes.any { it.pressed })
                        dotyk[0] = false
                        // This covers a drag that had already stopped when the finger lifted. The
                        // collector skipped it because dotyk[0] was still true at that moment. If
                        // a fling is still running, the collector picks the item later instead.
                        if (!stan.isScrollInProgress && dotyk[1]) {
                            dotyk[1] = false
                            val i = pozycja(stan, krokPx).roundToInt()
                            wybierzSrodek(lista, i)
                            // The changed choice can also make step 1 launch dojedz for the same
                            // index, and dojedz cancels the previous job, so only one animation
                            // runs.
                            dojedz(job, zakres, krokPx, stan, i)
                        }
                    }
                },
            state = stan,
            contentPadding = PaddingValues(horizontal = bok),
            horizontalArrangement = Arrangement.spacedBy(ODSTEP_TELEFONOW),
            verticalAlignment = Alignment.CenterVertically,
            flingBehavior = rememberSnapFlingBehavior(stan, SnapPosition.Center),
        ) {
            // Keying items by theme id keeps each item's identity and animation state tied to its
            // theme across recompositions.
            itemsIndexed(lista, key = { _, m -> m.first }) { _, m ->
                TelefonMotywu(
                    id = m.first,
                    nazwa = m.second,
                    wybrany = m.first == wyb,
                    ciemny = ciemny,
                    klik = {
                        // Szyna sama zjeżdża do nowego wyboru (krok 1).
                        Motywy.wybierz(m.first)
                    },
                )
            }
        }
    }
}

// Ułamkowy indeks elementu na środku widoku (0, gdy nic nie jest widoczne).
internal fun pozycja(stan: LazyListState, krokPx: Float): Float {
    // The viewport midpoint is compared with the nearest item's centre. With a 260px step, if item
    // 3's centre lies 65px left of the midpoint, the result is 3 + 65/260 = 3.25.
    val info = stan.layoutInfo
    val srodek = (info.viewportStartOffset + info.viewportEndOffset) / 2f
    // With no visible items, the elvis operator returns 0.
    val trafiony = info.visibleItemsInfo
        .minByOrNull { kotlin.math.abs((it.offset + it.size / 2f) - srodek) }
        ?: return 0f
    return trafiony.index + (srodek - (trafiony.offset + trafiony.size / 2f)) / krokPx
}

// Płynny dojazd sprężyną do indeksu i; nowy cel przerywa poprzedni.
// Duże dystanse (ponad 8 kroków) albo mniej ruchu → skok.
internal fun dojedz(
    job: Array<Job?>,
    zakres: kotlinx.coroutines.CoroutineScope,
    krokPx: Float,
    stan: LazyListState,
    i: Int,
) {
    // A negative index, meaning a theme missing from the list, does nothing.
    if (i < 0) return
    job[0]?.cancel()     // przerwij poprzedni dojazd
    job[0] = zakres.launch {
        // The distance is measured when the coroutine starts. For example, at position 2.25 with
        // target 4 and a 260px step, the delta is 1.75 × 260 = 455px.
        val delta = (i - pozycja(stan, krokPx)) * krokPx
        // When reduced motion is on, or the target is more than eight steps away, the row jumps
        // instead of animating.
        if (Opcje.mniejRuchu || kotlin.math.abs(delta) > krokPx * 8) {
            stan.scrollToItem(i)
        } else if (kotlin.math.abs(delta) > 0.5f) {
            stan.animateScrollBy(delta, spring(dampingRatio = 0.86f, stiffness = 190f))
        }
    }
}

// Wybiera motyw o indeksie i, jeśli różni się od zapisanego.
internal fun wybierzSrodek(lista: List<Pair<String, String>>, i: Int) {
    // An out-of-range index gives null and nothing happens.
    val id = lista.getOrNull(i)?.first ?: return
    // Landing on the theme that is already selected neither vibrates nor reselects it.
    if (id == Motywy.wybrany) return
    Sterowanie.wibruj(10L)
    Motywy.wybierz(id)
}

@Composable
internal fun TelefonMotywu(
    id: String,
    nazwa: String,
    wybrany: Boolean,
    ciemny: Boolean,
    klik: () -> Unit,
) {
    // The selected phone grows to 1.06 unless reduced motion is on.
    val skala by animateFloatAsState(
        if (wybrany && !Opcje.mniejRuchu) 1.06f else 1f,
        label = "telefonMotywu",
    )
    // Both palettes are fetched because the "auto" phone draws the other mode's palette on its
    // right half.
    val paletaJ = Motywy.probka(id, false)
    val paletaC = Motywy.probka(id, true)
    // Telefon w palecie zgodnej z trybem systemu.
    val telefon = if (ciemny) paletaC else paletaJ
    // Returning here emits nothing, so a theme without a swatch shows no phone.
    if (telefon == null) return  // brak próbki — nic nie rysujemy
    val wAuto = id == "auto"

    val kolor = Kawa.akcent
    val rama = Kawa.liniaMocna
    Column(
        Modifier
            .width(SZER_TELEFONU)
            .graphicsLayer { scaleX = skala; scaleY = skala }
            .semantics {
                contentDescription = nazwa
                selected = wybrany
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.RadioButton,
                onClick = {
                    Sterowanie.wibruj(10L)
                    klik()
                },
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(Modifier.size(width = 84.dp, height = 156.dp)) {
            // For "auto", drugi is the opposite mode's palette, so the left half shows the current
            // system mode and the right half the other mode.
            telefonMini(telefon, drugi = if (wAuto) { if (ciemny) paletaJ else paletaC } else null, program = id == "program")
            // Ramka: wybrany w akcencie i grubsza.
            drawRoundRect(
                if (wybrany) kolor else rama,
                topLeft = Offset.Zero,
                size = size,
                cornerRadius = CornerRadius(16.dp.toPx()),
                style = Stroke((if (wybrany) 3 else 1).dp.toPx()),
            )
        }
        // Badge pod telefonem, zawsze 32dp wysoki — zaznaczenie nie przesuwa sąsiednich.
        Box(
            Modifier
                .padding(top = 6.dp)
                .height(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                nazwa,
                color = if (wybrany) Kawa.tekst else Kawa.tekstCichy,
                fontSize = 13.sp,
                fontWeight = if (wybrany) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                maxLines = 2,
            )
        }
    }
}

// Mini-podgląd telefonu w palecie k. `program` dorysowuje trzy kropki na środku panelu;
// `drugi` rysuje prawą połowę w drugiej palecie.
fun DrawScope.telefonMini(k: List<Color>, drugi: List<Color>?, program: Boolean) {
    // The list needs at least nine colours because index 8 is read; indices 4 to 7 are not read
    // here.
    fun rysuj(scope: DrawScope, z: List<Color>) {                 // z: 0 obudowa · 1 przyciski · 2 panel · 3 paski · 8 wyróżnienie
        val nawias = z[0]; val kafelek = z[1]; val gwiazdka = z[2]; val akcent = z[3]; val mistral = z[8]
        // djp is one dp in pixels, and every size below is a multiple of it.
        val djp = with(scope) { 1.dp.toPx() }
        // Obudowa + zaokrąglony ekran.
        scope.drawRoundRect(nawias, topLeft = Offset.Zero, size = scope.size, cornerRadius = CornerRadius(16 * djp))
        val m = 14 * djp; val t = 8 * djp
        // Pasek statusu (górny).
        scope.drawRoundRect(akcent, topLeft = Offset(m, t), size = Size(scope.size.width - 28 * djp, 10 * djp), cornerRadius = CornerRadius(5 * djp))
        // Rząd 4 przycisków — drugi w kolorze wyróżnienia.
        val gap = 4 * djp; val btn = (scope.size.width - 16 * djp - 12 * djp) / 4
        // Each button is (width − 28dp) / 4 wide. On the 84dp canvas that is 14dp, with 4dp gaps,
        // so the row spans 8dp to 76dp.
        for (i in 0 until 4) {
            val kolorp = if (i == 1) mistral else kafelek
            scope.drawRoundRect(kolorp, topLeft = Offset(t + (btn + gap) * i, 26 * djp), size = Size(btn, btn), cornerRadius = CornerRadius(gap))
        }
        // Panel treści.
        val panelY = 26 * djp + btn + 6 * djp
        // The panel starts at panelY = 26 + 14 + 6 = 46dp and is 156 − 46 − 30 = 80dp tall, ending
        // above the bottom bar.
        scope.drawRoundRect(gwiazdka, topLeft = Offset(t, panelY), size = Size(scope.size.width - 16 * djp, scope.size.height - panelY - 30 * djp), cornerRadius = CornerRadius(t))
        // Pasek dolny.
        val barY = scope.size.height - 22 * djp
        // The bar runs from height − 22dp to height − 8dp, which is 134dp to 148dp on a 156dp
        // canvas.
        scope.drawRoundRect(akcent, topLeft = Offset(10 * djp, barY), size = Size(scope.size.width - 20 * djp, 14 * djp), cornerRadius = CornerRadius(7 * djp))
        // The dot sits at the bar's vertical centre, 141dp, and at 30% of the width.
        scope.drawCircle(mistral, 3 * djp, center = Offset(scope.size.width * 0.30f, scope.size.height - 15 * djp))
        // Trzy kropki na środku panelu — tylko dla motywu „program”.
        if (program) repeat(3) { i ->
            val kush = mistral.copy(alpha = 1f - i * 0.30f)
            // The dots sit at the panel's centre, 86dp down, at −13, 0 and +13dp from mid-width,
            // with alpha 1, 0.7 and 0.4.
            scope.drawCircle(kush, 5 * djp, center = Offset(scope.size.width / 2f + (i - 1) * 13 * djp, (panelY + (scope.size.height - panelY - 30 * djp) / 2f)))
        }
    }

    // The whole phone is first drawn in k.
    rysuj(this, k)
    if (drugi != null) {
        val linia = size.width / 2f
        // Clipping to the right half and redrawing in the second palette gives a vertical seam at
        // mid-width.
        clipRect(left = linia, top = 0f, right = size.width, bottom = size.height) {
            rysuj(this, drugi)
        }
    }
}
