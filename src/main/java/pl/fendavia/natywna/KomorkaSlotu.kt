/*
 * Backs a slot button cell: it runs a slot and reports success or failure, animates a result mark,
 * and draws the ripple, result outline, checkmark and progress arc over the button. The flow runs
 * in one direction: wykonajZWynikiem passes its Boolean result to a callback,
 * komorkaSlotuPokazWynik stores it as an Int mark (0 none, 1 success, 2 error) and drives the
 * shake and checkmark animatables, and the drawing code reads those values on each frame. Shared
 * settings and input state live in Opcje and Sterowanie.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.Stop
import pl.fendavia.lacze.TvSloty
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * These getter and setter pairs only read or write the value of the MutableState they are given.
 */
private fun komorkaSlotuLambda1(state: MutableState<Boolean>): Boolean = state.value

private fun komorkaSlotuLambda2(state: MutableState<Boolean>, l: Boolean) {
    state.value = l
}

private fun komorkaSlotuLambda8(state: MutableState<Offset>): Offset = state.value

private fun komorkaSlotuLambda9(state: MutableState<Offset>, l: Offset) {
    state.value = l
}

private fun komorkaSlotuLambda11(state: MutableState<Int>): Int = state.value

private fun komorkaSlotuLambda12(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun komorkaSlotuLambda20(state: State<Float>): Float = state.value

private fun komorkaSlotuLambda24(state: State<Float>): Float = state.value

/**
 * Shows the result mark (1 = success, 2 = error) with its animation and clears it
 * after a moment, unless a newer mark has replaced it in the meantime.
 */
private fun komorkaSlotuPokazWynik(
    scope: CoroutineScope,
    state: MutableState<Int>,
    drgnij: Animatable<Float, AnimationVector1D>,
    kreska: Animatable<Float, AnimationVector1D>,
    ok: Boolean,
) {
    // The mark is set before the coroutine starts, so the outline appears on the next frame rather
    // than after the animation.
    komorkaSlotuLambda12(state, if (ok) 1 else 2)
    scope.launch {
        // This value is compared again after the delay, so a call that has since changed the mark
        // keeps it visible.
        val i = komorkaSlotuLambda11(state)
        if (ok) {
            // Resetting the shake offset stops any shake left over from an earlier error.
            drgnij.snapTo(0f)
            if (!Opcje.mniejRuchu) {
                kreska.snapTo(0f)
                kreska.animateTo(1f, tween(350))
            } else {
                kreska.snapTo(1f)
            }
        } else {
            if (!Opcje.mniejRuchu) {
                drgnij.snapTo(0f)
                // Starting from 0, the offset passes through -6, 5, -4 and 2 and returns to 0 over
                // 420 ms. komorkaSlotuLambda25 multiplies it by density, so the values act as dp
                // of horizontal shift.
                drgnij.animateTo(
                    0f,
                    keyframes {
                        durationMillis = 420
                        -6f at 84
                        5f at 168
                        -4f at 252
                        2f at 336
                    },
                )
            }
        }
        // animateTo suspends until it finishes, so with motion on, both cases last about 1000 ms
        // in total (350 + 650 for success, 420 + 580 for error).
        delay(if (ok) 650L else 580L)
        if (komorkaSlotuLambda11(state) == i) komorkaSlotuLambda12(state, 0)
    }
}

private fun komorkaSlotuLambda25(
    animatable: Animatable<Float, AnimationVector1D>,
    state: State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.scaleX = komorkaSlotuLambda20(state)
    graphicsLayer.scaleY = komorkaSlotuLambda20(state)
    // The offset is in dp and is converted to pixels here.
    graphicsLayer.translationX = animatable.value * graphicsLayer.density
}

private fun komorkaSlotuLambda26(
    l: Color,
    state: State<Float>,
    drawWithContent: ContentDrawScope,
) {
    drawWithContent.drawContent()
    // For a cell 100 by 80 px at density 1, r = 40 - 4 = 36, so the 4 dp stroke stays inside the
    // cell. The sweep starts at the top, and a value of 0.5 draws half a circle.
    if (komorkaSlotuLambda24(state) > 0f) {
        with(drawWithContent) {
            val r = (min(this.size.width, this.size.height) / 2f) - 4.dp.toPx()
            drawArc(
                color = l,
                startAngle = -90f,
                sweepAngle = komorkaSlotuLambda24(state) * 360f,
                useCenter = false,
                topLeft = Offset(size.width / 2f - r, size.height / 2f - r),
                size = Size(r * 2f, r * 2f),
                style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Runs the slot and reports the result through [wynik] for plain key combinations
 * (no "@" commands, no slider, weather, player or release slots) while nothing is held,
 * and for the show-desktop, task-manager and lock commands. Everything else goes
 * through the regular path without a result.
 */
internal fun wykonajZWynikiem(
    slot: Slot,
    zrodlo: String,
    wynik: (Boolean) -> Unit,
) {
    // Only the first key decides which special command applies.
    val klucz = slot.k.firstOrNull()
    val smart =
        slot.k.isNotEmpty() &&
            slot.k.none { it.startsWith("@") } &&
            !slot.suwak && !slot.pogoda && !slot.odtwarzacz && !slot.pusc

    val wolne =
        Sterowanie.zatrzasniete.isEmpty() &&
            Sterowanie.wcisniete.isEmpty()
    // A smart slot with keys still held matches no branch, because its first key never starts with
    // "@". It therefore goes to the regular path.
    when {
        smart && wolne -> {
            wykonajZWynikiemWstep(slot)
            // distinct drops repeated keys, for example ["ctrl", "c", "ctrl"] becomes ["ctrl",
            // "c"].
            Sterowanie.keys(slot.k.distinct(), zrodlo, wynik)
        }

        klucz == "@pokazPulpit" -> {
            wykonajZWynikiemWstep(slot)
            Sterowanie.keys(listOf("win", "d"), zrodlo, wynik)
        }

        klucz == "@taskmgr" -> {
            wykonajZWynikiemWstep(slot)
            Sterowanie.menedzerZadan(zrodlo, wynik)
        }

        klucz == "@zablokuj" -> {
            wykonajZWynikiemWstep(slot)
            Sterowanie.komputer("zablokuj", zrodlo, wynik)
        }

        else -> Sterowanie.wykonaj(slot, zrodlo)
    }
}

/**
 * Only the result-reporting paths vibrate for 10 ms and count a use here.
 */
private fun wykonajZWynikiemWstep(slot: Slot) {
    Sterowanie.wibruj(10L)
    Opcje.policzUzycie(slot.id)
}

/**
 * Draws over the content a ripple from [pkt] clipped to the button's outline, and the
 * result mark: a green or red outline and, on success, a checkmark drawn up to [kreska].
 */
private fun znakIFala(
    fala: Float,
    pkt: Offset,
    znak: Int,
    kreska: Float,
): Modifier =
    Modifier.drawWithContent {
        drawContent()
        // The outline is rebuilt on each draw because the shape depends on the current height.
        val outline = Wzor.przycisk(size.height.toDp()).createOutline(size, layoutDirection, this)
        if (fala < 1f) {
            // For a 200 by 100 px button at fala 0.5, the radius is 200 * 1.2 * 0.5 = 120 px and
            // the alpha is 0.15. The ripple is not drawn at fala 1 or above.
            val r = max(size.width, size.height) * 1.2f * fala
            val ksztalt = Path().apply { addOutline(outline) }
            clipPath(ksztalt) {
                drawCircle(color = Kawa.akcent.copy(alpha = 0.30f * (1f - fala)), radius = r, center = pkt)
            }
        }
        if (znak != 0) {
            val barwa = if (znak == 1) Kawa.ok else Kawa.blad
            drawOutline(outline = outline, color = barwa, style = Stroke(width = 2.dp.toPx()))
            if (znak == 1 && kreska > 0f) {
                // The checkmark fits in a 14 dp box set 7 dp in from the top-right corner.
                val krok = 14.dp.toPx()
                val sx = size.width - krok - 7.dp.toPx()
                val sy = 7.dp.toPx()
                val ptek =
                    Path().apply {
                        moveTo(sx, sy + krok * 0.55f)
                        lineTo(sx + krok * 0.38f, sy + krok * 0.9f)
                        lineTo(sx + krok, sy + krok * 0.15f)
                    }
                val meas = PathMeasure()
                meas.setPath(ptek, false)
                val czesc = Path()
                // Only the first kreska fraction of the path length is copied, so a value of 0.5
                // draws half of the checkmark.
                meas.getSegment(0f, meas.length * kreska, czesc, true)
                drawPath(
                    path = czesc,
                    color = barwa,
                    style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }

/**
 * Turns the finger position on a slider slot into either a scroll speed in -1..1
 * (relative to the start point [x0]) or a value of 0..100 across the slider width
 * without the margins.
 */
internal fun suwakRuch(
    slot: Slot,
    x: Float,
    szer: Float,
    x0: Float,
    margines: Float,
) {
    // The second key names the slider type. Without it, nothing happens.
    val typ = slot.k.getOrNull(1) ?: return
    if (typ == "scroll") {
        // With szer 400 and x0 200, an x of 300 gives 0.5, while an x of 450 gives 1.25, which is
        // clamped to 1.
        Sterowanie.suwakPrzew = ((x - x0) / (szer / 2)).coerceIn(-1f, 1f).toDouble()
    } else {
        // The lower bound of 1 keeps the divisor positive when the margins take up the whole
        // width. With szer 300 and margines 50 the usable width is 200, so an x of 150 maps to 50.
        val efektywna = (szer - margines * 2).coerceAtLeast(1f)
        Sterowanie.suwak(typ, ((x - margines) / efektywna * 100).roundToInt().coerceIn(0, 100))
    }
}

/**
 * Komórka slotu na siatce nad padem. Zwykły przycisk: stuknięcie wykonuje slot (z fajką albo
 * czerwoną ramką, gdy wraca wynik); sam modyfikator: krótko zatrzask, długo klawisze, a razem z
 * palcem na padzie trzymany. Kafle (pogoda, odtwarzacz, Bober Music, suwak) poza edycją same
 * obsługują dotyk. W edycji stuknięcie otwiera wybór na to miejsce. Przytrzymanie (poza kłódką)
 * podnosi przycisk: przeciągany trafia na nowe miejsce albo do kosza (Przestaw).
 */
@Composable
internal fun KomorkaSlotu(
    slot: Slot,
    i: Int,
    klucz: String,
    z: Zestaw?,
    pisze: Boolean,
    modifier: Modifier,
    przestawiany: Boolean,
) {
    val zakres = rememberCoroutineScope()
    val wcisniety = remember { mutableStateOf(false) }
    val falaPkt = remember { mutableStateOf(Offset.Zero) }
    val znak = remember { mutableStateOf(0) }
    // fala starts finished (1), so no ripple shows before the first press.
    val fala = remember { Animatable(1f) }
    val drgnij = remember { Animatable(0f) }
    val kreska = remember { Animatable(0f) }
    val postep = remember { Animatable(0f) }
    val korzen = remember { arrayOf(Offset.Zero) }
    val skala = animateFloatAsState(if (wcisniety.value) 0.95f else 1f, label = "komorkaSlotu")
    val edycja = Sterowanie.edycja
    val mod = Sterowanie.samModyfikator(slot)
    // Kafle obsługują dotyk same; ich komórka przejmuje go tylko w edycji.
    // Wyłączenie telewizora poza edycją: przytrzymanie 800 ms wypełnia pasek (obsluzGuzikUsypiania).
    val zasil = slot.k == listOf(TvSloty.INNE, "zasil") && !edycja
    val dotyk = if (slot.szeroki && !edycja) Modifier
    else if (zasil) Modifier.pointerInput(slot, edycja) { awaitEachGesture { obsluzGuzikUsypiania(zakres, postep) } }
    else Modifier.pointerInput(slot, i, klucz, z, pisze, edycja) {
        val ruchPx = Przestaw.TRZYMAJ_RUCH_DP.dp.toPx()
        awaitEachGesture {
            // The Initial pass reaches this cell before the tile inside it, so in edit mode the
            // tile never sees the press.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            down.consume()
            val palec = down.id.value
            val modTeraz = mod && !edycja
            if (modTeraz) Sterowanie.comboStart(palec, slot.k)
            wcisniety.value = true
            falaPkt.value = down.position
            zakres.launch { przyciskiKomorkaSlotuFala(fala) }
            // A held modifier sends its keys on a long press, so outside edit mode it is never
            // lifted for rearranging.
            // Stop poza edycją: przytrzymanie to twardy stop, nie podniesienie przycisku.
            val stop = slot.k.firstOrNull() == "@stop" && !edycja && !StopStan.wylaczony
            val trzymajMs = if (stop) Stop.TRZYMAJ_MS else Przestaw.TRZYMAJ_MS
            val mozna = (stop || !Opcje.klodka) && !modTeraz
            if (stop) StopStan.trzyma = true
            if (mozna) zakres.launch { postep.snapTo(0f); postep.animateTo(1f, tween(trzymajMs.toInt())) }
            var przestawia = false
            var ruszyl = false
            var puszczony = false
            var koniecCzas = down.uptimeMillis
            try {
                while (true) {
                    val czekaj = trzymajMs - (koniecCzas - down.uptimeMillis)
                    val ev = if (mozna && !przestawia && !ruszyl) {
                        if (czekaj <= 0L) null
                        else withTimeoutOrNull(czekaj) { awaitPointerEvent(PointerEventPass.Initial) }
                    } else awaitPointerEvent(PointerEventPass.Initial)
                    if (ev == null && stop) { StopStan.twardy(Stop.Z_PRZYTRZYMANIA); Sterowanie.wibruj(20L); break }
                    if (ev == null) {
                        // Held still for TRZYMAJ_MS: the button is lifted at its own place.
                        przestawia = true
                        wcisniety.value = false
                        Przestaw.rozmiar = Size(size.width.toFloat(), size.height.toFloat())
                        Przestaw.napis = Wyglad.napisSlotu(slot)
                        Przestaw.start(i, pisze, z)
                        Przestaw.cel(korzen[0])
                        Sterowanie.wibruj(20L)
                        continue
                    }
                    val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                    c.consume()
                    koniecCzas = c.uptimeMillis
                    if (przestawia) {
                        // The cell may move with the preview; its root position plus the local
                        // finger position still gives the finger on screen.
                        Przestaw.cel(korzen[0] + (c.position - down.position))
                    } else if (!ruszyl && (c.position - down.position).getDistance() > ruchPx) {
                        // A slide cancels both the tap and the lift.
                        ruszyl = true
                        wcisniety.value = false
                        zakres.launch { postep.snapTo(0f) }
                    }
                    if (!c.pressed) { puszczony = true; break }
                }
            } finally {
                wcisniety.value = false
                if (stop) StopStan.trzyma = false
                zakres.launch { postep.snapTo(0f) }
                if (przestawia) upusc(i, klucz, z, pisze)
            }
            when {
                przestawia -> {}
                modTeraz -> if (puszczony && !ruszyl) {
                    Sterowanie.modyfikatorPuszczony(slot, palec, koniecCzas - down.uptimeMillis >= 500L)
                } else Sterowanie.comboKoniec(palec)
                !puszczony || ruszyl -> {}
                edycja -> { Sterowanie.wibruj(10L); Wybor.otworz(i, z) }
                else -> wykonajZWynikiem(slot, klucz) { ok ->
                    komorkaSlotuPokazWynik(zakres, znak, drgnij, kreska, ok)
                }
            }
        }
    }
    val m = modifier
        .onGloballyPositioned { korzen[0] = it.positionInRoot() }
        .graphicsLayer { komorkaSlotuLambda25(drgnij, skala, this) }
        .then(znakIFala(fala.value, falaPkt.value, znak.value, kreska.value))
        .drawWithContent { komorkaSlotuLambda26(Kawa.akcent, postep.asState(), this) }
        .then(dotyk)
    when {
        slot.pogoda -> KafelPogody(m, przestawiany)
        slot.odtwarzacz -> KafelOdtwarzacza(m, przestawiany, slot.k.getOrNull(1) == "duzy")
        slot.pusc -> KafelPusc(m, przestawiany)
        slot.suwak -> SuwakSlotu(slot, m, przestawiany)
        else -> {
            // A modifier that is latched or held shows as active.
            val aktywny = mod && slot.k.all { it in Sterowanie.zatrzasniete || it in Sterowanie.wcisniete }
            val ikona = Wyglad.ikonaSlotu(slot)
            val napis = Wyglad.napisSlotu(slot)
            val rysujIkone: (@Composable (Color) -> Unit)? =
                if (ikona == null) null else { kolor -> IkonaSlotu(slot, kolor) }
            Kafel(
                if (aktywny) Kawa.kartaMocna else Kawa.karta,
                when {
                    przestawiany -> Kawa.akcent
                    // A failed slot reports its key through Sterowanie.blad for 1.5 s.
                    Sterowanie.bledne == klucz -> Kawa.blad
                    edycja -> Kawa.liniaMocna
                    else -> Color.Transparent
                },
                wcisniety.value,
                m,
                // An icon alone when labels are off; a label alone when the slot has no icon.
                if (ikona == null || Opcje.zNapisem) napis else null,
                Kawa.tekst,
                rysujIkone,
            )
        }
    }
}

/**
 * Upuszczenie podniesionego przycisku: nad koszem usuwa go, nad innym miejscem przenosi (a
 * przycisk dolatuje z miejsca upuszczenia), inaczej wraca na swoje pole.
 */
private fun upusc(i: Int, klucz: String, z: Zestaw?, pisze: Boolean) {
    val u = ukladZ(z)
    val na = Przestaw.na
    when {
        Przestaw.naKoszu -> if (u.usun(i, pisze)) { zapiszZ(z); Sterowanie.wibruj(20L) }
        na != null && na != i -> if (u.przenies(i, na, pisze)) {
            zapiszZ(z)
            // Ruchome measures from the grid's top-left, so the drop point is made grid-relative.
            Przestaw.zrzutZ = Przestaw.gdzie - Przestaw.siatka
            Przestaw.zrzutKlucz = klucz
            Przestaw.zrzutNr++
        }
    }
    Przestaw.z = null
    Przestaw.na = null
    Przestaw.naKoszu = false
}
