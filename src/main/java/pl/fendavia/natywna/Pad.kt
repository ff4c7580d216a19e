/*
 * Routes the pad's pointer changes to two handlers, pas and gesty. On press, each pointer id is
 * claimed by at most one of two sets. Its later moves and release then go only to that handler.
 * Gesture moves from one event are batched before they are handed on. When the loop is cancelled,
 * the finally block ends whatever the sets still hold. Pad itself draws the pad around that loop.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import kotlin.math.max
import pl.fendavia.lacze.PasPrzewijania
import pl.fendavia.lacze.Pomiar

/**
 * Obsluga dotyku padu. Palec polozony przy prawej krawedzi (gdy pas jest
 * widoczny i nic innego nie jest wcisniete) steruje pasem, pozostale palce
 * ida do gestow. Wspolrzedne sa dzielone przez skale [g].
 */
internal suspend fun PointerInputScope.obslugaPadu(g: Double, pasWidac: Boolean, maly: Boolean) {
    awaitPointerEventScope {
        // Holds at most one id, because a pointer joins only while both sets are empty.
        val pas = HashSet<Long>()
        val gesty = HashSet<Long>()
        try {
            while (true) {
                val ev = awaitPointerEvent()
                // Built fresh for each event from the scaled positions of gesture pointers that
                // moved; czas keeps the latest uptime among them.
                val ruchy = HashMap<Long, Pair<Double, Double>>()
                var czas = 0L
                // NaN means no gesture pointer moved in this event; px and py hold raw, unscaled
                // pixels for FakturaLogo.
                var px = Float.NaN
                var py = 0f
                for (c in ev.changes) {
                    val id = c.id.value
                    // Example: g = 2 and raw x 700 give 350; a raw width of 800 scales to 400, so
                    // the pas zone starts at 312 and this press falls inside it.
                    val x = c.position.x / g
                    val y = c.position.y / g
                    val szer = size.width / g
                    if (c.pressed && !c.previousPressed) {
                        // A press already consumed elsewhere enters neither set, so its later
                        // changes are ignored.
                        if (!c.isConsumed) {
                            // Pas przejmuje tylko pierwszy palec w strefie 88 przy prawej krawedzi.
                            if (pasWidac && x >= szer - PasPrzewijania.STREFA_DP && pas.isEmpty() && gesty.isEmpty()) {
                                pas.add(id)
                                Sterowanie.comboNaPadzie()
                                Sterowanie.pas.start(y, y, size.height / g)
                            } else if (id !in pas) {
                                gesty.add(id)
                                Sterowanie.gesty.dotyk(id, x, y, c.uptimeMillis)
                            }
                            c.consume()
                        }
                    } else if (!c.pressed && c.previousPressed) {
                        // A release of an id in neither set is still consumed below.
                        if (pas.remove(id)) {
                            Sterowanie.pas.koniec(true)
                        } else if (gesty.remove(id)) {
                            Sterowanie.gesty.puszczony(id, c.uptimeMillis)
                            if (gesty.isEmpty()) {
                                FakturaLogo.koniec()
                            }
                        }
                        c.consume()
                    } else if (c.pressed) {
                        if (id in pas) {
                            Sterowanie.pas.ruch(y)
                            c.consume()
                        } else if (id in gesty) {
                            ruchy[id] = x to y
                            czas = max(czas, c.uptimeMillis)
                            px = c.position.x
                            py = c.position.y
                            c.consume()
                        }
                    }
                }
                // Recomputed after every event, so it turns false as soon as the last owned
                // pointer lifts.
                Sterowanie.padDotyk = gesty.isNotEmpty() || pas.isNotEmpty()
                if (ruchy.isNotEmpty()) {
                    Pomiar.dotyk(czas)
                    Sterowanie.gesty.ruch(ruchy, czas)
                }
                if (!maly && ruchy.isNotEmpty()) {
                    // Faktura logo podaza tylko za pojedynczym palcem.
                    if (gesty.size == 1 && !px.isNaN()) {
                        FakturaLogo.ruch(px, py, density, czas)
                    } else {
                        FakturaLogo.koniec()
                    }
                }
            }
        } finally {
            // Przerwana obsluga konczy niedokonczone gesty i ruch pasa.
            if (gesty.isNotEmpty()) {
                Sterowanie.gesty.anuluj()
            }
            if (pas.isNotEmpty()) {
                // Passes false, unlike the true used on a normal release.
                Sterowanie.pas.koniec(false)
            }
            if (!maly) {
                FakturaLogo.koniec()
            }
        }
    }
}

/** Kazde nowe dotkniecie zamyka tasme; wszystkie zmiany sa konsumowane. */
internal suspend fun PointerInputScope.zamykanieTasmy() {
    awaitPointerEventScope {
        while (true) {
            for (c in awaitPointerEvent().changes) {
                if (c.pressed && !c.previousPressed) {
                    // Only new presses close the tasma; moves and releases are swallowed without
                    // effect.
                    Reszta.tasma = false
                }
                c.consume()
            }
        }
    }
}

/**
 * Touchpad pilota. Palce idą przez obslugaPadu do Sterowanie.gesty, a palec przy prawej krawędzi
 * (gdy pas jest włączony) do paska przewijania; co klatkę gesty i pas dostają tyk. Pod palcem
 * czuć logo (FakturaLogo). Na dole, gdy włączone, przyciski myszy; u góry pasek narzędzi pada.
 * Otwarta taśma przykrywa pad i zamyka się pierwszym dotknięciem. [maly]: sam pad, bez logo,
 * pasa, przycisków i narzędzi (np. w prezentacji). [scrollGora] leży nad padem, a
 * [scrollContainer] obejmuje pad razem z nią.
 */
@Composable
fun Pad(
    modifier: Modifier,
    maly: Boolean = false,
    scrollGora: (@Composable () -> Unit)? = null,
    scrollContainer: Modifier = Modifier,
) {
    val pasWidac = Opcje.pas && !maly
    // Gesture timers, the held strip's arrows and the logo buzz all run on the frame clock.
    LaunchedEffect(maly) {
        while (true) {
            withFrameNanos { }
            Sterowanie.gesty.tyk()
            Sterowanie.pas.tyk()
            if (!maly) FakturaLogo.klatka()
        }
    }
    if (!maly) {
        DisposableEffect(Unit) {
            FakturaLogo.aktywne = true
            PadFakturaDispose()
        }
    }
    DisposableEffect(Unit) { PadTasmaDispose() }
    Box(modifier.then(scrollContainer)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Kawa.karta.copy(alpha = 0.6f), Wzor.karta)
                .border(1.dp, Kawa.linia, Wzor.karta)
                .onGloballyPositioned { FakturaLogo.padRog = it.positionInRoot() }
                .pointerInput(pasWidac, maly) { obslugaPadu(density.toDouble(), pasWidac, maly) },
            contentAlignment = Alignment.Center,
        ) {
            if (!maly) {
                Box(Modifier.onGloballyPositioned { FakturaLogo.ramka = it.boundsInRoot() }) {
                    Ik("bober-logo", Kawa.tekstCichy.copy(alpha = 0.18f), rozmiar = 96.dp)
                }
            }
            if (pasWidac) PasekPasa(Modifier.align(Alignment.CenterEnd))
        }
        if (!maly) {
            NarzedziaPada(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
            if (Sterowanie.pisanie) EdycjaPisania(Modifier.align(Alignment.TopStart).padding(8.dp))
            if (Opcje.przyciskiMyszy) {
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).height(48.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PrzyciskMyszy("lmb", tr("Lewy", "Left"), Modifier.weight(1f).fillMaxHeight())
                    PrzyciskMyszy("rmb", tr("Prawy", "Right"), Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
        if (Reszta.tasma) {
            Box(Modifier.fillMaxSize().pointerInput(Unit) { zamykanieTasmy() })
        }
        scrollGora?.invoke()
        if (!maly) DymekKursora(FakturaLogo.padRog)
    }
}

/** Pasek przewijania przy prawym brzegu: strzałki w strefach końców i linia między nimi. */
@Composable
private fun PasekPasa(modifier: Modifier) {
    Column(
        modifier.fillMaxHeight().width(28.dp).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The arrow boxes match PasPrzewijania.STRZALKA, the zones where a hold scrolls on.
        Box(Modifier.height(PasPrzewijania.STRZALKA.dp), contentAlignment = Alignment.Center) {
            Ik("chevron-up", Kawa.tekstCichy)
        }
        Box(Modifier.weight(1f).width(3.dp).background(Kawa.linia, Wyglad.R_PELNY))
        Box(Modifier.height(PasPrzewijania.STRZALKA.dp), contentAlignment = Alignment.Center) {
            Ik("chevron-down", Kawa.tekstCichy)
        }
    }
}
