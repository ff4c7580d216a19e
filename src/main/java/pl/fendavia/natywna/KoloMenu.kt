/*
 * Draws a floating quick-action wheel in Compose: a round button on one screen edge opens a ring
 * of fields, and the selected field opens an outer ring of its options. KoloMenu reads visibility
 * and the saved side and height from Opcje, converts dp sizes to pixel Wymiary, and hands a field
 * builder to Kolo. Kolo asks KoloGeometria for the layout, then draws the dimmer, arcs, circles,
 * label pill and button. Every pointer path ends in the same two calls: drags over the dimmer,
 * drags from the button, and the external najedzZ/puscZ hooks all call koloNajedz while moving and
 * koloPusc on release. Both resolve the hit through koloCel, and they share one StanKola holding the open
 * flag, the selected field (-1 for none), the pointed target and the button drag point.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.KoloGeometria
import pl.fendavia.lacze.Slot
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Radius of the floating button; the button box is K_GUZIK * 2 square and is offset by this radius
 * from its centre.
 */
private val K_GUZIK = 26.dp
private val K_KRAWEDZ = 6.dp

/**
 * Together with K_POLE, K_OPCJA and K_ODSTEP it forms the fifth Wymiary argument, for example 96 +
 * 28 + 28 + 8 = 160 dp.
 */
private val K_R1 = 96.dp
/**
 * With five fields, 4 × 0.12 = 0.48 of the entry timeline goes to staggering, so each field
 * animates over the remaining 0.52.
 */
private const val K_PO_KOLEI = 0.12f                  // opóźnienie kolejnych pól (część czasu animacji)
private val K_POLE = 28.dp
private val K_OPCJA = 28.dp
private val K_ODSTEP = 8.dp          // luz między kołami
private val K_MARGINES = 8.dp
/**
 * A release before this timeout counts as a tap that toggles the wheel; holding longer either
 * drags over the open wheel or moves the button.
 */
private const val K_TRZYMAJ_MS = 400L               // przytrzymanie guzika, po którym zaczyna się przesuwanie

/* Koło szybkich akcji: na pierwszym pierścieniu pola, na drugim opcje wybranego pola. */
private fun polaKola(kotwicaZrzutu: () -> Offset): List<PoleKola> {
    // Builds an option from a Reszta key, taking its icon, label, enabled flag and action from
    // Reszta.
    fun r(s: String) =
        OpcjaKola(Reszta.ikona(s), Reszta.napis(s), Reszta.wlaczony(s)) { Reszta.wykonaj(s) }
    // Builds an option that sends a one-key Slot through Sterowanie, tagged with the source
    // "kolo".
    fun slot(s: String, ikona: String, napis: String) =
        OpcjaKola(ikona, napis) { Sterowanie.wykonaj(Slot(listOf(s)), "kolo") }
    // Fields whose option list ends up empty are dropped, so indices shift; for example, if no
    // screen key passes Reszta.dozwolone, Tools becomes index 1. The Shot option stores the anchor
    // before calling stuk, so the capture sees the button position at tap time.
    return listOf(
        PoleKola("layout-dashboard", tr("Ekrany", "Screens"), listOf("media", "tv", "schowek", "claude").filter(Reszta::dozwolone).map(::r)),
        PoleKola("columns-2", tr("Okna", "Windows"), listOf(
            r("@otworz"), r("okno"),
            OpcjaKola("maximize", tr("Pełny ekran", "Full screen")) { Sterowanie.keys(listOf("f11"), "kolo") },
        )),
        PoleKola("wrench", tr("Narzędzia", "Tools"), listOfNotNull(
            r("@rysuj"),
            r("power").takeIf { Reszta.dozwolone("power") },
            OpcjaKola("camera", tr("Zrzut", "Shot")) { ZrzutStan.kotwica = kotwicaZrzutu(); ZrzutStan.stuk() },
        )),
        PoleKola("monitor", tr("Komputer", "Computer"), listOf(
            slot("@zablokuj", "lock", tr("Zablokuj", "Lock")),
            slot("@uspij", "moon", tr("Uśpij", "Sleep")),
        )),
        PoleKola("settings", tr("Ustawienia", "Settings"), listOf(
            r("wiecej"),
            OpcjaKola("arrow-left-right", tr("Druga strona", "Other side")) { Opcje.koloPrawa = !Opcje.koloPrawa; Opcje.zapisz("koloPrawa", Opcje.koloPrawa) },
        )),
    ).filter { it.opcje.isNotEmpty() }
}

/**
 * App-level wheel: it wires the shared KoloStan, settings-backed position and the fixed field set
 * into Kolo.
 */
@Composable
fun KoloMenu() {
    val widac = KoloStan.widac()
    // po schowaniu koła zamykamy je i kończymy przesuwanie guzika
    LaunchedEffect(widac) { if (!widac) { KoloStan.zamknij(); KoloStan.przesuwa = false } }
    if (!widac) return
    // Back closes the wheel only while it is open; otherwise the back press passes through.
    BackHandler(KoloStan.otwarte) { KoloStan.zamknij() }
    val dens = LocalDensity.current
    // Keyed on density, so pixel sizes are recomputed when density changes.
    val wym = remember(dens) { with(dens) {
        KoloGeometria.Wymiary(K_GUZIK.toPx(), K_KRAWEDZ.toPx(), K_R1.toPx(), K_POLE.toPx(), (K_R1 + K_POLE + K_OPCJA + K_ODSTEP).toPx(), K_OPCJA.toPx(), K_ODSTEP.toPx(), K_MARGINES.toPx())
    } }
    val prawa = Opcje.koloPrawa
    val y = Opcje.koloY
    // Updates the in-memory settings and persists both values, so the next composition reads the
    // new side and height.
    val zapiszMiejsce = { p: Boolean, yy: Float ->
        Opcje.koloPrawa = p; Opcje.koloY = yy; Opcje.zapisz("koloPrawa", p); Opcje.zapisz("koloY", yy.toDouble())
    }
    Kolo(KoloStan, wym, prawa, y, zapiszMiejsce, pola = { kotwica -> polaKola(kotwica) })
}

/** Koło z pływającym guzikiem: pola, opcje wybranego pola, podpis wskazanego celu
 * i przesuwanie guzika. [wlasnyGuzik] zastępuje zwykły guzik. */
@Composable
fun Kolo(
    stan: StanKola,
    baza: KoloGeometria.Wymiary,
    prawa: Boolean,
    ulamekY: Float,
    zapiszMiejsce: (Boolean, Float) -> Unit,
    krawedz: KoloGeometria.Krawedz? = null,
    wlasnyGuzik: (@Composable (KoloGeometria.Uklad) -> Unit)? = null,
    poKolei: Boolean = false,
    modifier: Modifier = Modifier,
    pola: (kotwicaZrzutu: () -> Offset) -> List<PoleKola>,
) {
    val dens = LocalDensity.current
    // Stays Zero until the first layout pass; nothing is drawn before that, so the geometry never
    // sees a zero-sized screen.
    var rozmiarEkranu by remember { mutableStateOf(IntSize.Zero) }
    // pozycja tego Boxa w oknie; z niej liczona jest kotwica zrzutu
    val kotwica = remember { arrayOf(Offset.Zero) }
    // lewy górny róg guzika w tym Boxie
    val guzikRog = remember { arrayOf(Offset.Zero) }

    // Coordinates inside are relative to this Box after the safe-drawing insets. The Box's root
    // position is stored as the base of the screenshot anchor.
    Box(modifier.fillMaxSize().safeDrawingPadding().onGloballyPositioned { rozmiarEkranu = it.size; kotwica[0] = it.positionInRoot() }, contentAlignment = Alignment.TopStart) {
        if (rozmiarEkranu != IntSize.Zero) {
            val szerEkranu = rozmiarEkranu.width.toFloat()
            val wysEkranu = rozmiarEkranu.height.toFloat()
            // The anchor is read lazily when Shot is tapped. It is the Box's root position plus
            // the button corner plus (guzikR, 2·guzikR). For example, Box at (0, 24), corner (10,
            // 300) and guzikR 26 give (36, 376).
            val pola = pola { kotwica[0] + Offset(guzikRog[0].x + baza.guzikR, guzikRog[0].y + 2 * baza.guzikR) }
            // An explicit edge overrides the left/right choice taken from prawa.
            val kraw = krawedz ?: if (prawa) KoloGeometria.Krawedz.PRAWA else KoloGeometria.Krawedz.LEWA
            val uklad = KoloGeometria.uklad(
                szerEkranu, wysEkranu,
                kraw, ulamekY, pola.size, baza,
            )
            // pointerInput(Unit) gesture coroutines start once. Reading layout and fields through
            // these states lets them always see the current values instead of those from the first
            // composition.
            val uS = rememberUpdatedState(uklad)
            val polaS = rememberUpdatedState(pola)
            // Hooks for outside callers are reassigned on every recomposition, so they always
            // close over the latest states.
            stan.najedzZ = { p -> koloNajedz(stan, polaS, uS, p) }
            stan.puscZ = { p ->
                // puszczenie na guziku tylko gasi wskazanie; -2 nie pasuje do żadnego pola
                if (koloCel(uS, stan, polaS, p).co == KoloGeometria.Co.GUZIK) {
                    stan.pod = KoloGeometria.Cel.NIC
                } else {
                    koloPusc(polaS, stan, uS, p, -2)
                }
            }

            // A custom button receives the layout and replaces the built-in button further down.
            if (wlasnyGuzik != null) wlasnyGuzik(uklad)

            // Runs 0→1 on open and 1→0 on close; tween(0) makes it jump when reduced motion is on.
            val wejscie by animateFloatAsState(
                targetValue = if (stan.otwarte) 1f else 0f,
                animationSpec = if (Opcje.mniejRuchu) tween(0) else tween(if (poKolei) 220 else 170),
                label = "koloWejscie",
            )

            // Stays composed while the closing animation is still above 0, so the wheel fades out
            // instead of vanishing.
            if (stan.otwarte || wejscie > 0f) {
                val w = uklad.w
                // przyciemnienie; przeciąganie po nim wskazuje pola i opcje, puszczenie wybiera
                Box(
                    Modifier.matchParentSize().graphicsLayer { alpha = wejscie }.background(Color.Black.copy(alpha = 0.32f))
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                // The selected field is captured before the down event, so pusc
                                // can tell whether the release landed on the field that was
                                // already open.
                                val poleNaStarcie = stan.pole
                                val dol = awaitFirstDown()
                                koloNajedz(stan, polaS, uS, dol.position)
                                while (true) {
                                    // If the tracked pointer is missing from the event, the
                                    // gesture ends without calling pusc and nothing is chosen.
                                    val zmiana = awaitPointerEvent().changes.firstOrNull { it.id == dol.id } ?: break
                                    if (!zmiana.pressed) {
                                        koloPusc(polaS, stan, uS, zmiana.position, poleNaStarcie)
                                        break
                                    }
                                    koloNajedz(stan, polaS, uS, zmiana.position)
                                }
                            }
                        },
                )

                val pole = stan.pole
                // Empty when no field is selected, so neither the outer arc nor the options are
                // drawn.
                val kOpc = katyOpcji(stan, polaS, uS)
                val srPol = KoloGeometria.srodkiPol(uklad)
                val srOpc = KoloGeometria.srodkiOpcji(uklad, kOpc)

                // zawartość koła rośnie ze środka koła razem z wejściem
                val skN = if (Opcje.mniejRuchu) 1f else 0.6f + 0.4f * wejscie
                Box(Modifier.matchParentSize().graphicsLayer {
                    // The transform origin is a fraction of the screen, so the wheel grows from
                    // its own centre; for example, cx 360 on a 720 px width gives 0.5.
                    alpha = wejscie; scaleX = skN; scaleY = skN; transformOrigin = TransformOrigin(uklad.cx / szerEkranu, uklad.cy / wysEkranu)
                }) {
                val karta = Kawa.karta.copy(alpha = 0.94f)
                val kartaMocna = Kawa.kartaMocna.copy(alpha = 0.96f)
                val linia = Kawa.linia
                Canvas(Modifier.matchParentSize()) {
                    if (uklad.katyPol.isNotEmpty()) {
                        // The band is 2·poleR + 10 dp thick, so field circles sit inside it with
                        // about 5 dp of arc around them. The arc spans only from the smallest to
                        // the largest angle.
                        luk(uklad, this, linia, w.r1, uklad.katyPol.min(), uklad.katyPol.max(), 2 * w.poleR + 10.dp.toPx(), karta)
                    }
                    if (kOpc.isNotEmpty()) {
                        luk(uklad, this, linia, w.r2, kOpc.min(), kOpc.max(), 2 * w.opcjaR + 10.dp.toPx(), kartaMocna)
                    }
                }

                // A field is highlighted when it is the pointed target and drawn expanded when it
                // is the selected index; wejsciePola staggers each field's fade and scale.
                pola.forEachIndexed { i, p ->
                    Kolko(dens, srPol[i], w.poleR, p.ikona, stan.pod == KoloGeometria.Cel(KoloGeometria.Co.POLE, i), i == pole, false, wej = wejsciePola(poKolei, wejscie, i, pola.size))
                }
                // opcje wybranego pola
                val dopiete = pola.getOrNull(pole)?.opcje
                // Options beyond the number of computed centres are skipped rather than placed.
                if (dopiete != null) dopiete.forEachIndexed { io, o ->
                    if (io < srOpc.size) Kolko(dens, srOpc[io], w.opcjaR, o.ikona, stan.pod == KoloGeometria.Cel(KoloGeometria.Co.OPCJA, io), false, o.wl, o.wylaczona != null)
                }

                // podpis wskazanej opcji lub pola, a bez wskazania nazwa wybranego pola
                val PodpisR: String? = when (stan.pod.co) {
                    KoloGeometria.Co.OPCJA -> pola.getOrNull(pole)?.opcje?.getOrNull(stan.pod.i)
                        ?.let { o -> o.wylaczona?.let { "${o.napis} · $it" } ?: o.napis }
                    KoloGeometria.Co.POLE -> pola.getOrNull(stan.pod.i)?.napis
                    else -> pola.getOrNull(pole)?.napis
                }
                if (PodpisR != null) {
                    // Fixed pill box of 180×34 dp; the text is centred in it and never wraps.
                    val szer = with(dens) { 180.dp.toPx() }; val wys = with(dens) { 34.dp.toPx() }
                    val dir = if (uklad.prawa) -1f else 1f
                    // The pill clears the outer ring: r2 + opcjaR + 10 dp from the centre.
                    val odstep = w.r2 + w.opcjaR + with(dens) { 10.dp.toPx() }
                    // przy dolnej i górnej krawędzi pastylka stoi nad lub pod kołem; przy bocznej
                    // najpierw nad, potem pod, a gdy brak miejsca, z boku koła
                    val base: Pair<Float, Float> = when {
                        uklad.krawedz == KoloGeometria.Krawedz.DOL ->
                            (uklad.cx - szer / 2) to (uklad.cy - odstep - wys).coerceAtLeast(0f)
                        uklad.krawedz == KoloGeometria.Krawedz.GORA ->
                            (uklad.cx - szer / 2) to (uklad.cy + odstep).coerceAtMost(wysEkranu - wys)
                        // Side edge: above the wheel if the pill fits, shifted half of r2 toward
                        // the screen interior. With cy 120, odstep 200 and wys 34, the top test
                        // fails and the pill drops below.
                        uklad.cy - odstep - wys >= 0f ->
                            (uklad.cx + dir * w.r2 / 2 - szer / 2) to (uklad.cy - odstep - wys)
                        uklad.cy + odstep + wys <= wysEkranu ->
                            (uklad.cx + dir * w.r2 / 2 - szer / 2) to (uklad.cy + odstep)
                        else ->
                            uklad.cx + dir * odstep - (if (uklad.prawa) szer else 0f) to (uklad.cy - wys / 2)
                    }
                    val px = base.first; val py = base.second
                    // Only x is clamped to keep the pill on screen; y comes straight from the
                    // chosen branch.
                    Box(Modifier.offset { IntOffset(px.coerceIn(0f, (szerEkranu - szer).coerceAtLeast(0f)).roundToInt(), py.roundToInt()) }.size(180.dp, 34.dp), contentAlignment = Alignment.Center) {
                        Text(
                            PodpisR,
                            Modifier.shadow(8.dp, RoundedCornerShape(17.dp)).background(Kawa.akcent, RoundedCornerShape(17.dp)).padding(horizontal = 14.dp, vertical = 5.dp),
                            color = Kawa.naAkcencie, fontSize = 15.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                        )
                    }
                }
                }
            }

            if (wlasnyGuzik == null) {
            // While dragging, the button follows the finger point; otherwise it rests at the
            // layout centre.
            val cel0 = if (stan.przesuwa) stan.przesuwaPkt else Offset(uklad.cx, uklad.cy)
            // Created once with the first target; later targets arrive only through the effect
            // below.
            val poz = remember { Animatable(cel0, Offset.VectorConverter) }
            LaunchedEffect(cel0, stan.przesuwa) {
                // Snapping during a drag keeps the button under the finger without lag; after
                // release it springs to the new layout centre.
                if (stan.przesuwa || Opcje.mniejRuchu) poz.snapTo(cel0) else poz.animateTo(cel0, spring(dampingRatio = 0.75f, stiffness = 900f))
            }
            val gR = baza.guzikR
            Box(
                Modifier.offset { IntOffset((poz.value.x - gR).roundToInt(), (poz.value.y - gR).roundToInt()) }.size(K_GUZIK * 2)
                    .onGloballyPositioned { guzikRog[0] = it.positionInParent() }
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            val dol = awaitFirstDown()
                            // krótkie stuknięcie otwiera lub zamyka koło, dłuższe przytrzymanie zaczyna przesuwanie
                            var skonczony = false
                            val puszczony = withTimeoutOrNull(K_TRZYMAJ_MS) { waitForUpOrCancellation().also { skonczony = true } }
                            // przy zamkniętym kole gest przerwany przed upływem czasu nie przesuwa guzika
                            if (skonczony && puszczony == null && !stan.otwarte) return@awaitEachGesture
                            // A release within the timeout counts as a tap: it toggles open or
                            // closed and ends this gesture.
                            if (puszczony != null) {
                                if (stan.otwarte) stan.zamknij() else stan.otworz()
                                return@awaitEachGesture
                            }
                            if (stan.otwarte) {
                                // przy otwartym kole przeciąganie z guzika wskazuje pola i opcje
                                val poleNaStarcie = stan.pole
                                while (true) {
                                    val zmiana = awaitPointerEvent().changes.firstOrNull { it.id == dol.id } ?: break
                                    val p = guzikRog[0] + zmiana.position
                                    if (!zmiana.pressed) {
                                        koloPusc(polaS, stan, uS, p, poleNaStarcie)
                                        break
                                    }
                                    koloNajedz(stan, polaS, uS, p)
                                }
                                return@awaitEachGesture
                            }
                            // A hold on a closed wheel starts moving the button. The drag point
                            // begins at the button centre, so the Animatable snaps there without a
                            // jump.
                            stan.przesuwa = true
                            var p = guzikRog[0] + Offset(gR, gR)
                            stan.przesuwaPkt = p
                            while (true) {
                                val zmiana = awaitPointerEvent().changes.firstOrNull { it.id == dol.id } ?: break
                                if (!zmiana.pressed) break
                                p = guzikRog[0] + zmiana.position
                                stan.przesuwaPkt = p
                                // Consumed so the drag is not also handled by anything beneath.
                                zmiana.consume()
                            }
                            stan.przesuwa = false
                            // The side is chosen by whether the release x is past half the
                            // layout's szer. The height is stored as a fraction, for example y 540
                            // of wys 1080 saves 0.5.
                            zapiszMiejsce(p.x > uS.value.szer / 2, p.y / uS.value.wys)
                        }
                    }
                    .scale(if (stan.przesuwa && !Opcje.mniejRuchu) 1.12f else 1f).shadow(8.dp, CircleShape)
                    .background(if (stan.otwarte || stan.przesuwa) Kawa.akcent else Kawa.karta, CircleShape)
                    .border(if (stan.przesuwa) 2.dp else 1.dp, if (stan.przesuwa) Kawa.naAkcencie else Kawa.linia, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Ik(if (stan.otwarte) "x" else "ellipsis", if (stan.otwarte || stan.przesuwa) Kawa.naAkcencie else Kawa.tekst, rozmiar = 24.dp) }
            }
        }
    }
}

/** Kąty opcji wybranego pola; bez wybranego pola pusta lista. */
private fun katyOpcji(stan: StanKola, pola: State<List<PoleKola>>, uklad: State<KoloGeometria.Uklad>): List<Double> {
    // An index of -1 or one past the list gives no angles, so the hit test ignores the outer ring.
    val p = stan.pole
    return if (p < 0 || p >= pola.value.size) emptyList()
    else KoloGeometria.katyOpcji(uklad.value, p, pola.value[p].opcje.size)
}

/** Wskazanie punktu: pole bez własnej akcji staje się wybranym, zmiana celu daje krótką wibrację. */
internal fun koloNajedz(stan: StanKola, pola: State<List<PoleKola>>, uklad: State<KoloGeometria.Uklad>, p: Offset) {
    val cel = koloCel(uklad, stan, pola, p)
    // Only fields without their own akcja become selected on hover; fields with an akcja are just
    // pointed and fire on release.
    if (cel.co == KoloGeometria.Co.POLE && cel.i != stan.pole) {
        if (pola.value.getOrNull(cel.i)?.akcja == null) stan.pole = cel.i
    }
    // Vibrates only when the target changes onto a field or option; moving onto empty space
    // updates the target silently.
    if (cel != stan.pod) { stan.pod = cel; if (cel.co == KoloGeometria.Co.POLE || cel.co == KoloGeometria.Co.OPCJA) Sterowanie.wibruj(8) }
}

/** Puszczenie w punkcie. [poprzednie] to pole wybrane przed gestem; puszczenie na nim zwija opcje. */
internal fun koloPusc(pola: State<List<PoleKola>>, stan: StanKola, uklad: State<KoloGeometria.Uklad>, p: Offset, poprzednie: Int) {
    // The selected field was already set by najedz during the drag. Here only the final target
    // decides between running, collapsing or closing.
    val cel = koloCel(uklad, stan, pola, p)
    when (cel.co) {
        KoloGeometria.Co.OPCJA -> {
            val o = pola.value.getOrNull(stan.pole)?.opcje?.getOrNull(cel.i)
            when {
                // An option index with no matching option just closes the wheel.
                o == null -> stan.zamknij()
                // opcja wyłączona: zamiast wykonania pokazuje powód
                o.wylaczona != null -> { stan.zamknij(); Sterowanie.pokaz(o.wylaczona, true) }
                // opcja zostawiająca koło otwarte
                o.zostaw -> { Sterowanie.wibruj(10); o.akcja(); stan.pod = cel }
                else -> { stan.zamknij(); Sterowanie.wibruj(10); o.akcja() }
            }
        }
        KoloGeometria.Co.POLE -> {
            val akcja = pola.value.getOrNull(cel.i)?.akcja
            if (akcja != null) {
                stan.zamknij(); Sterowanie.wibruj(10); akcja()
            } else {
                // Releasing on the field that was open before the gesture collapses it to -1.
                // Releasing on a different field keeps it selected and clears only the pointed
                // target.
                if (cel.i == poprzednie) stan.pole = -1
                stan.pod = KoloGeometria.Cel.NIC
            }
        }
        else -> stan.zamknij()
    }
}

/**
 * Passes the current option angles, so hits on the outer ring count only while a field is
 * selected.
 */
internal fun koloCel(uklad: State<KoloGeometria.Uklad>, stan: StanKola, pola: State<List<PoleKola>>, p: Offset) =
    KoloGeometria.cel(p.x, p.y, uklad.value, katyOpcji(stan, pola, uklad))

/** Postęp wejścia pola [i] z [n]; przy [poKolei] kolejne pola startują z opóźnieniem K_PO_KOLEI. */
private fun wejsciePola(poKolei: Boolean, wejscie: Float, i: Int, n: Int): Float =
    if (poKolei && n > 1 && !Opcje.mniejRuchu) ((wejscie - i * K_PO_KOLEI) / (1f - (n - 1) * K_PO_KOLEI)).coerceIn(0f, 1f)
    else 1f

/** Łuk pierścienia o promieniu [r] między kątami [katOd] i [katDo]: szerszy obrys, a na nim wypełnienie. */
private fun luk(
    uklad: KoloGeometria.Uklad, s: DrawScope,
    obrys: Color, r: Float, katOd: Double, katDo: Double, grubosc: Float, wypelnienie: Color,
) {
    // Converts a geometry angle into drawArc's screen angle for the wheel's edge.
    fun katEkranu(kat: Double): Double = KoloGeometria.katEkranu(uklad.krawedz, kat)
    val katStartM = katEkranu(katOd)
    var clockwise = katEkranu(katDo) - katStartM
    // Normalises the difference into −180..180 so the arc takes the short way round; for example,
    // 350° to 10° gives −340, which becomes 20.
    while (clockwise > 180.0) clockwise -= 360.0
    while (clockwise < -180.0) clockwise += 360.0
    // A negative sweep is turned into a positive one by starting from the end angle instead.
    val startEkran = if (clockwise >= 0.0) katStartM else katStartM + clockwise
    val sweep = abs(clockwise).toFloat()
    val topLeft = Offset(uklad.cx - r, uklad.cy - r)
    val daj = Size(2 * r, 2 * r)
    // The outline is drawn first and 2 dp thicker, so the fill on top leaves a 1 dp rim on each
    // side. Round caps extend each end by half the stroke.
    s.drawArc(obrys, startEkran.toFloat(), sweep, false, topLeft = topLeft, size = daj, style = Stroke(grubosc + with(s) { 2.dp.toPx() }, cap = StrokeCap.Round))
    s.drawArc(wypelnienie, startEkran.toFloat(), sweep, false, topLeft = topLeft, size = daj, style = Stroke(grubosc, cap = StrokeCap.Round))
}

/** Kółko pola lub opcji o środku [s] i promieniu [r]. */
@Composable
private fun Kolko(dens: Density, s: Pair<Float, Float>, r: Float, ikona: String, pod: Boolean, rozwiniete: Boolean, wl: Boolean, zgaszone: Boolean = false, wej: Float = 1f) {
    Box(
        Modifier.offset { IntOffset((s.first - r).roundToInt(), (s.second - r).roundToInt()) }
            .requiredSize(with(dens) { (2 * r).toDp() })
            .graphicsLayer {
                // Disabled options stay at 45% of the entry alpha.
                alpha = if (zgaszone) 0.45f * wej else wej
                // Grows from half size at wejscie 0 to full size at 1.
                val sk = 0.5f + 0.5f * wej
                scaleX = sk; scaleY = sk
            }
            .scale(if (pod && !Opcje.mniejRuchu) 1.15f else 1f)
            .background(if (rozwiniete || pod) Kawa.akcent else Kawa.tlo, CircleShape)
            // włączony przełącznik ma grubszy obrys w kolorze akcentu
            .border(width = if (wl && !pod) 2.dp else 1.dp, color = if (wl && !pod) Kawa.akcent else Kawa.linia, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) { Ik(ikona, if (rozwiniete || pod) Kawa.naAkcencie else Kawa.tekst, rozmiar = 24.dp) }
}
