/*
 * Builds a side drawer of on-screen controls and the panel that slides it in from the right.
 * SzufladaWysuwana shows SzufladaPada and closes it on Back; SzufladaPada calls
 * Sterowanie.gesty.tyk() every frame while it is composed and calls szufladaDispose when it
 * leaves. Raw pointer events pass to the gest* and point* functions through three
 * pointerInput loops, while the steering circle and buttons send key names through
 * Sterowanie.keys. Every loop skips events that a deeper handler has already consumed and consumes
 * what it handles, so no touch is processed twice. While the typing keyboard is shown it holds
 * KlawBober.cel.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt
import org.json.JSONObject
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Colours used only by the drawer; the others come from BARWY_GRY.
 */
private val SZ_POWIERZCHNIA = Color(0xFF1D1F23)
private val SZ_KLAWISZ = Color(0xFF23252A)
private val SZ_LINIA = Color(0xFF3A3D44)
private val SZ_CICHY = Color(0xFF8A8D95)

/** Barwy gier: ciemna powierzchnia jak szuflada, jasny tekst i pomarańczowy akcent. */
val BARWY_GRY = BarwyFps(Color(0xFF16181B), Color(0xFFE6E7EA), Color(0xFFFF8A3D), Color(0xFF1A1208), null)

/** Id jedynego palca, którym szuflada prowadzi model gestów pada. */
private const val SZ_PALEC = 0L

/** Przesunięcie komputera o jeden ząbek kółka myszy. */
private const val SZ_KOLKO_PX = 40f

/** Dotyk powierzchni szuflady: palec w modelu gestów pada, w dp jak na padzie. */
private fun Density.pointDown(x: Float, y: Float) =
    Sterowanie.gesty.dotyk(SZ_PALEC, (x / density).toDouble(), (y / density).toDouble())

/** Ruch palca; ruch bez wciśnięcia (mysz w powietrzu) model gestów pomija. */
private fun Density.pointMove(x: Float, y: Float) =
    Sterowanie.gesty.ruch(mapOf(SZ_PALEC to ((x / density).toDouble() to (y / density).toDouble())))

private fun pointUp() = Sterowanie.gesty.puszczony(SZ_PALEC)

/** Wciśnięcie myszy albo palca; prawy przycisk myszy to od razu prawy klik na komputerze. */
private fun Density.gestPress(x: Float, y: Float, prawy: Boolean) {
    if (prawy) {
        Sterowanie.input(JSONObject().put("t", "rclick"))
        return
    }
    pointDown(x, y)
}

/** Kółko myszy nad szufladą przewija komputer. */
private fun gestScrollY(y: Float) {
    val dy = (y * SZ_KOLKO_PX).roundToInt()
    if (dy != 0) Pilot.padPrzewin(dy)
}

/** Szuflada znika: palec, którego już nie ma, nie może dalej ciągnąć ani trzymać myszy. */
private fun szufladaDispose() = Sterowanie.gesty.anuluj()

/** Napis na polu dotykowym szuflady: znak Bobra i podpis „Pad”. */
@Composable
private fun NapisBober(modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Ik("bober-logo", SZ_CICHY, rozmiar = 28.dp)
        Text(tr("Pad", "Pad"), color = SZ_CICHY, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
    }
}

/** Width of the handle strip on the drawer's left edge. */
val UCHWYT_SZUFLADY: Dp = 52.dp

/**
 * Draws the drawer in three layers in one Box: the control row, the optional keyboard over its
 * right part, and the close handle on the left edge. The later layers are drawn on top of the
 * earlier ones.
 */
@Composable
fun SzufladaPada(modifier: Modifier, zamknij: () -> Unit) {
    val t = BARWY_GRY
    // Whether the drawer's keyboard is shown. The Type button toggles it; the hide pill and the
    // KlawCel.schowaj callback clear it.
    var pisze by remember { mutableStateOf(false) }

    // Drive the gesture model each frame while the drawer is on screen.
    LaunchedEffect(Unit) { while (true) { withFrameNanos { }; Sterowanie.gesty.tyk() } }
    // Runs once, when the drawer leaves composition. Inside SzufladaWysuwana that happens after
    // the exit animation ends, not when otwarta turns false.
    DisposableEffect(Unit) { onDispose { szufladaDispose() } }

    Box(modifier) {
    // Shifted right by the handle width so the handle, drawn on top, stays clear.
    Row(
        Modifier
            .fillMaxSize()
            .padding(start = UCHWYT_SZUFLADY)
            .background(t.tlo, RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp))
            .border(1.dp, SZ_LINIA, RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp))
            .pointerInput(Unit) {
                // Main pass reaches child nodes before their parents. The circle, the keys and the
                // touch pad therefore see each event first, and this loop only acts on touches in
                // the gaps and padding that they leave unconsumed.
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Main)
                        // A consumed change means a child has already handled this event, so the
                        // whole event is skipped.
                        if (ev.changes.any { it.isConsumed }) continue
                        val prawy = ev.buttons.isSecondaryPressed
                        when (ev.type) {
                            PointerEventType.Press -> {
                                // Only the first pointer is used, so any extra fingers are ignored
                                // by this surface.
                                val c = ev.changes.firstOrNull() ?: continue
                                gestPress(c.position.x, c.position.y, prawy)
                                c.consume()
                            }
                            PointerEventType.Move -> {
                                val c = ev.changes.firstOrNull() ?: continue
                                pointMove(c.position.x, c.position.y)
                                // Moves are always forwarded to pointMove. They are consumed only
                                // while pressed, so hover moves from a mouse stay unconsumed.
                                if (c.pressed) c.consume()
                            }
                            PointerEventType.Release -> {
                                // pointUp is called even when the event has no changes; only the
                                // first change is consumed.
                                val c = ev.changes.firstOrNull()
                                c?.consume()
                                if (c == null || !c.pressed) pointUp()
                            }
                            PointerEventType.Scroll -> {
                                // All vertical scroll deltas in the event are summed. For example,
                                // changes of 1.0 and 0.5 reach gestScrollY as 1.5.
                                val y = ev.changes.sumOf {
                                    it.scrollDelta.y.toDouble()
                                }.toFloat()
                                gestScrollY(y)
                                // Called after every scroll event, right after gestScrollY.
                                Sterowanie.gestScrollBleed()
                                ev.changes.forEach { it.consume() }
                            }
                            else -> Unit
                        }
                    }
                }
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
            // Steering circle, below it Esc/Enter and the keyboard button.
            Column(
                Modifier.width(132.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Key names are sent as one-element lists, the same form the circle uses.
                KolkoStrzalek()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KlawiszSzuflady("Esc", Modifier.weight(1f)) { Sterowanie.keys(listOf("esc")) }
                    KlawiszSzuflady("Enter", Modifier.weight(1f), mocny = true) { Sterowanie.keys(listOf("enter")) }
                }
                // Toggles the drawer's own keyboard; lit while it is open.
                KlawiszSzuflady(
                    tr(
                        if (pisze) "⌨ Schowaj" else "⌨ Pisz",
                        if (pisze) "⌨ Hide" else "⌨ Type",
                    ),
                    Modifier.fillMaxWidth(),
                    wl = pisze,
                ) { pisze = !pisze }
            }

            // Unlike the outer loop, this touch pad follows the first finger down until it lifts. pointUp
            // takes no position. Scroll events are left unconsumed, so they reach the outer Row
            // and are handled by gestScrollY.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .background(SZ_POWIERZCHNIA, RoundedCornerShape(22.dp))
                    .border(1.dp, SZ_LINIA, RoundedCornerShape(22.dp))
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            var palec: PointerId? = null
                            while (true) {
                                val ev = awaitPointerEvent(PointerEventPass.Main)
                                if (ev.changes.any { it.isConsumed }) continue
                                if (ev.changes.none { it.id == palec }) palec = null
                                ev.changes.forEach { ch ->
                                    if (palec == null && ch.changedToDown()) palec = ch.id
                                    val ten = ch.id == palec
                                    when {
                                        ten && ch.changedToDown() -> { pointDown(ch.position.x, ch.position.y); ch.consume() }
                                        ten && ch.changedToUp() -> { pointUp(); ch.consume(); palec = null }
                                        ten && ev.type == PointerEventType.Move -> { pointMove(ch.position.x, ch.position.y); if (ch.pressed) ch.consume() }
                                        else -> if (ch.pressed || ch.previousPressed) ch.consume()
                                    }
                                }
                            }
                        }
                    },
            ) {
                // The label has no input handler, so touches on it reach the pad's loop.
                NapisBober(Modifier.align(Alignment.Center).fillMaxWidth(0.6f))
            }
    }
        // The drawer's own typing keyboard, anchored over its right part.
        if (pisze) {
            // Publishes this keyboard as the key target while it is shown.
            val cel = remember {
                // It is remembered so the object keeps the same identity across recompositions,
                // which the identity check in onDispose relies on. Through schowaj, whoever holds
                // KlawBober.cel can hide this keyboard.
                object : KlawCel {
                    override fun tekst(t: String) { Sterowanie.tekst(t) }
                    override fun klawisze(k: List<String>) { Sterowanie.keys(k) }
                    override fun schowaj() { pisze = false }
                }
            }
            DisposableEffect(Unit) {
                // The target is claimed each time the keyboard appears, and KlawBober.sys is set
                // to false at the same moment.
                KlawBober.cel = cel
                KlawBober.sys = false
                // The target is cleared only if it is still this one, so a target claimed later by
                // someone else is left in place.
                onDispose { if (KlawBober.cel === cel) KlawBober.cel = null }
            }
            // The start padding of handle width plus 6dp keeps the handle uncovered. Events reach
            // the keys inside KlawiaturaBober first, and this loop handles only the ones they
            // leave unconsumed, following the first finger down with its secondary-button state.
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .padding(start = UCHWYT_SZUFLADY + 6.dp, end = 6.dp, bottom = 6.dp)
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            var palec: PointerId? = null
                            while (true) {
                                val ev = awaitPointerEvent(PointerEventPass.Main)
                                if (ev.changes.any { it.isConsumed }) continue
                                if (ev.changes.none { it.id == palec }) palec = null
                                ev.changes.forEach { ch ->
                                    val pr = ev.buttons.isSecondaryPressed
                                    if (palec == null && ch.changedToDown()) palec = ch.id
                                    val ten = ch.id == palec
                                    when {
                                        ten && ch.changedToDown() -> { gestPress(ch.position.x, ch.position.y, pr); ch.consume() }
                                        ten && ch.changedToUp() -> { pointUp(); ch.consume(); palec = null }
                                        ten && ev.type == PointerEventType.Move -> { pointMove(ch.position.x, ch.position.y); if (ch.pressed) ch.consume() }
                                        // Scroll is handled and consumed here per change, unlike
                                        // the touch pad, which passes scroll on to the Row.
                                        ev.type == PointerEventType.Scroll -> { gestScrollY(ch.scrollDelta.y); Sterowanie.gestScrollBleed(); ch.consume() }
                                        else -> if (ch.pressed || ch.previousPressed) ch.consume()
                                    }
                                }
                            }
                        }
                    },
            ) {
                // The pasek slot supplies a right-aligned pill that hides the keyboard.
                KlawiaturaBober(
                    modifier = Modifier.fillMaxWidth(),
                    pasek = {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            // A tap vibrates and hides the keyboard. The drawer itself stays open.
                            Box(
                                Modifier.height(40.dp)
                                    .background(BARWY_GRY.akcent, RoundedCornerShape(20.dp))
                                    .clickable { Sterowanie.wibruj(8); pisze = false }
                                    .padding(horizontal = 18.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text(tr("⌄ Schowaj klawiaturę", "⌄ Hide keyboard"), color = BARWY_GRY.naAkcencie, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
                        }
                    },
                )
            }
        }
        // The handle on the left edge: a tap closes the drawer.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 4.dp)
                .size(44.dp, 78.dp)
                .background(t.tlo, RoundedCornerShape(14.dp))
                .border(1.dp, SZ_LINIA, RoundedCornerShape(14.dp))
                .pointerInput(Unit) {
                    // Only a completed tap closes the drawer; a press that turns into a drag does
                    // nothing.
                    detectTapGestures(onTap = { Sterowanie.wibruj(8); zamknij() })
                },
            contentAlignment = Alignment.Center,
        ) {
            // Marks the handle as pointing right, the direction the drawer closes.
            Text("›", color = t.tekst, fontSize = 26.sp)
        }
    }
}

/**
 * The steering circle: four arrow marks around a centre dot; the arrow currently
 * pressed is highlighted.
 */
@Composable
private fun KolkoStrzalek() {
    val t = BARWY_GRY
    // The direction currently held, or null. It drives the arrow highlight and stops the same key
    // from being sent again.
    var wcisniety by remember { mutableStateOf<String?>(null) }
    // The pointer block cannot call Sterowanie directly, so key sends are launched in this
    // composition scope.
    val zakres = rememberCoroutineScope()
    Box(
        Modifier.size(132.dp)
            .background(Color(0xFF1F2125), CircleShape)
            .border(1.dp, SZ_LINIA, CircleShape)
            .pointerInput(Unit) {
                // Each gesture follows one finger from its first touch until it lifts or its id
                // disappears from the events.
                awaitEachGesture {
                    val dotyk = awaitFirstDown()
                    var zmiana: PointerInputChange? = dotyk
                    while (zmiana != null && zmiana.pressed) {
                        // Direction from the circle's centre to the finger.
                        val x = zmiana.position.x - size.width / 2f
                        val y = zmiana.position.y - size.height / 2f
                        // The axis with the larger offset decides the direction, and a tie goes to
                        // the vertical branch. For example, an offset of (30, -10) gives right,
                        // (10, -10) gives up, and the exact centre (0, 0) also gives up.
                        val kierunek = if (abs(x) > abs(y)) {
                            if (x > 0) "right" else "left"
                        } else {
                            if (y > 0) "down" else "up"
                        }
                        // A key is sent only when the direction changes. Holding still sends once;
                        // sliding from right to down sends down once, and sliding back sends right
                        // again.
                        if (kierunek != wcisniety) {
                            wcisniety = kierunek
                            zakres.launch { Sterowanie.wibruj(8); Sterowanie.keys(listOf(kierunek)) }
                        }
                        zmiana.consume()
                        // Picks the next event for the same pointer id. A null result ends the
                        // loop just as a lift does.
                        zmiana = awaitPointerEvent().changes.firstOrNull { it.id == dotyk.id }
                    }
                    // Clearing the state on lift removes the highlight, so the next touch in the
                    // same direction sends its key again.
                    wcisniety = null
                }
            },
    ) {
        // Each slot name matches a kierunek value, which is how the pressed arrow finds its
        // highlight.
        for ((slot, sym, wyrown) in listOf(
            Triple("up", "↑", Alignment.TopCenter),
            Triple("down", "↓", Alignment.BottomCenter),
            Triple("left", "←", Alignment.CenterStart),
            Triple("right", "→", Alignment.CenterEnd),
        )) {
            Box(Modifier.align(wyrown).size(44.dp), contentAlignment = Alignment.Center) {
                Text(sym, color = if (wcisniety == slot) t.akcent else t.tekst, fontSize = 22.sp, fontWeight = if (wcisniety == slot) FontWeight.Bold else FontWeight.Normal)
            }
        }
        // The centre dot is only decoration; the circle's own loop handles touches on it.
        Box(Modifier.align(Alignment.Center).size(30.dp).background(Color(0xFF2A2C31), CircleShape))
    }
}

/**
 * A pill-shaped drawer key. Every click vibrates before running klik.
 */
@Composable
private fun KlawiszSzuflady(
    napis: String,
    modifier: Modifier,
    mocny: Boolean = false,
    wl: Boolean = false,
    klik: () -> Unit,
) {
    val t = BARWY_GRY
    // mocny takes precedence over wl: a key with both gets the accent background. A wl-only key
    // gets the line colour, and any other key gets SZ_KLAWISZ.
    val tlo = when { mocny -> t.akcent; wl -> SZ_LINIA; else -> SZ_KLAWISZ }
    Box(
        modifier.height(50.dp)
            .background(tlo, RoundedCornerShape(25.dp))
            .border(1.dp, if (mocny) t.akcent else SZ_LINIA, RoundedCornerShape(25.dp))
            .clickable { Sterowanie.wibruj(8); klik() },
        contentAlignment = Alignment.Center,
    ) { Text(napis, color = if (mocny) t.naAkcencie else t.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

/**
 * The drawer as a panel sliding in from the right edge. In landscape it takes 72% of
 * the width, in portrait the full width, capped at 680dp either way. While it is open,
 * Back closes it.
 */
@Composable
fun BoxScope.SzufladaWysuwana(otwarta: Boolean, zamknij: () -> Unit) {
    // Screen size is compared in dp, so a square screen counts as portrait and gets full width.
    // For example, a 900dp landscape width gives 648dp, while 1000dp gives 720dp, capped to 680dp.
    val cfg = LocalConfiguration.current
    val poziom = cfg.screenWidthDp > cfg.screenHeightDp
    if (otwarta) {
        // BackHandler is composed only while the drawer is open, so Back works normally when it is
        // closed.
        BackHandler { zamknij() }
    }
    AnimatedVisibility(
        visible = otwarta,
        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            .fillMaxWidth(if (poziom) 0.72f else 1f).widthIn(max = 680.dp),
        enter = slideInHorizontally(tween(220)) { it } + fadeIn(tween(160)),
        exit = slideOutHorizontally(tween(180)) { it } + fadeOut(tween(140)),
    ) {
        // safeDrawingPadding keeps the controls out of system bars and cutouts, inside the sliding
        // panel.
        SzufladaPada(Modifier.fillMaxSize().safeDrawingPadding(), zamknij)
    }
}
