/*
 * Runs the whole touch cycle of one keyboard key inside a pointer-input loop: it waits for a new
 * press, follows the finger and finishes on release. Coroutines started at press time open a popup
 * of alternatives, repeat mouse or backspace actions, or switch space into trackpad mode. They
 * share local flags with the move loop and with the nested dotyk function, which is the one place
 * that delivers the key's result. The release callback given to KlawBober.nowyDotyk and the final
 * dotyk call both go through the same obsluzone guard.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Obsługa gestów jednego klawisza: wciśnięcie, przesunięcia palca i puszczenie.
 */
internal suspend fun AwaitPointerEventScope.klawiszGest(
    k: String,
    miejsce: Array<LayoutCoordinates?>,
    gestosc: Density,
    coroutineScope: CoroutineScope,
    szerDym: Float,
    gora: Float,
    krok: Float,
    krokDrobny: Float,
    wcis: MutableState<Boolean>,
    napisTeraz: State<String>,
    przesTeraz: State<Dp>,
    przesYTeraz: State<Dp?>,
    plTeraz: State<String?>,
    kurTryb: MutableState<Boolean>,
    dym: MutableState<String?>,
    wyb: MutableState<Int>,
    uczTeraz: State<((Float, Float) -> Unit)?>,
) {
    // Each pass handles one press: the inner loop ends on release, the gesture state is rebuilt,
    // and the next press is awaited.
    while (true) {
        val dzieciak = awaitPointerEvent().changes
            .firstOrNull { it.pressed && !it.previousPressed } ?: continue
        dzieciak.consume()
        wcis.value = true
        Sterowanie.stuk()
        val startX = dzieciak.position.x
        val startY = dzieciak.position.y
        val tDown = dzieciak.uptimeMillis
        val m = miejsce[0]
        // For "c:" keys with an attached layout, the preview sits over the key centre, shifted by
        // the key's current offsets and raised 22 dp.
        if (k.startsWith("c:") && m != null && m.isAttached) {
            val p = m.positionInRoot()
            KlawBober.podglad = KlawBober.Podglad(
                k,
                napisTeraz.value,
                p.x + size.width / 2f + przesTeraz.value.toPx(),
                p.y + size.height / 2f + (przesYTeraz.value?.toPx() ?: 0f) - 22.dp.toPx(),
            )
        }
        var jobPodpowiedzi: Job? = null
        var jobPowtarz: Job? = null
        var gladzikAkt = false
        var skasowano = false
        var podpowiedz: String? = null
        var obsluzone = false
        var podmieniaj = false
        // The popup list is read once at press time, so a change during the gesture does not
        // affect it.
        val pl = plTeraz.value
        // Jedno miejsce doręczenia zapobiega podwójnej akcji.
        fun dotyk() {
            // Both the release callback and the end of the gesture call this, and only the first
            // call delivers anything.
            if (obsluzone) return
            obsluzone = true
            jobPodpowiedzi?.cancel()
            jobPowtarz?.cancel()
            kurTryb.value = false
            val listaDym = dym.value
            if (listaDym != null) {
                dym.value = null
                // The selected index is clamped into the list, so a list "abc" with wyb 5 picks
                // 'c'.
                val wybrane = listaDym[wyb.value.coerceIn(0, listaDym.length - 1)].toString()
                if (podmieniaj) KlawBober.podmien(wybrane) else KlawBober.polska(wybrane)
            } else {
                val p = podpowiedz
                when {
                    p != null ->
                        if (podmieniaj) KlawBober.podmien(p) else KlawBober.polska(p)
                    !gladzikAkt && !skasowano && !podmieniaj -> {
                        KlawBober.akcja(k, false)
                        // Passes the press point relative to the key centre in dp, minus the key's
                        // offsets: width 100 px, startX 70 and density 2 give 10 dp minus the
                        // shift.
                        uczTeraz.value?.invoke(
                            (startX - size.width / 2f) / gestosc.density - przesTeraz.value.value,
                            (startY - size.height / 2f) / gestosc.density -
                                (przesYTeraz.value?.value ?: 0f),
                        )
                    }
                }
            }
        }
        // Przy puszczeniu doręcza akcję, o ile nie było gładzika, kasowania ani rozwiniętej listy.
        val gdyPuszczen = if (k.startsWith("c:") || k == "spacja" || k == "shift" || k == "bksp") {
            { if (!gladzikAkt && !skasowano && dym.value == null) dotyk() }
        } else null
        KlawBober.nowyDotyk(gdyPuszczen)
        // Character keys act at once on press, and podmieniaj routes any later delivery through
        // podmien instead of polska.
        if (k.startsWith("c:")) {
            podmieniaj = true
            KlawBober.akcja(k, false)
            uczTeraz.value?.invoke(
                (startX - size.width / 2f) / gestosc.density - przesTeraz.value.value,
                (startY - size.height / 2f) / gestosc.density - (przesYTeraz.value?.value ?: 0f),
            )
            // With no popup list there is nothing to wait for, and the obsluzone guard then blocks
            // a second delivery on release.
            if (pl == null) dotyk()
        }
        // A hold of 130 ms opens the list with its middle item selected, so 5 items give index 2.
        if (pl != null) jobPodpowiedzi = coroutineScope.launch {
            val czasPrzez = 130L
            delay(czasPrzez)
            if (!obsluzone && dym.value == null && pl.isNotEmpty()) {
                dym.value = pl
                wyb.value = pl.length / 2
                Sterowanie.wibruj(10)
            }
        }
        // Starts after 420 ms. The gap drops by 12 ms for the first repeats and then by 20 ms,
        // with a floor of 38 ms (110, 98, …, 38). Only the cancel in dotyk stops it.
        if (k == "mysz") jobPowtarz = coroutineScope.launch {
            delay(420L)
            var i = 0L
            var d = 110L
            while (!skasowano) {
                KlawBober.akcja("mysz", false); Sterowanie.tyk(); delay(d); i++
                d = (d - if (i < 8) 12L else 20L).coerceAtLeast(38L)
            }
        }
        if (k == "bksp") jobPowtarz = coroutineScope.launch {
            delay(420L)
            // Setting skasowano first keeps the release from adding one more delete.
            skasowano = true
            var i = 0L
            var d = 110L
            while (true) {
                KlawBober.akcja("bksp", false); Sterowanie.tyk(); delay(d); i++
                d = (d - if (i < 8) 12L else 20L).coerceAtLeast(38L)
            }
        }
        // Holding space for 180 ms without delivery enters trackpad mode, and kurTryb then selects
        // the finer step at 191.
        if (k == "spacja") jobPodpowiedzi = coroutineScope.launch {
            val czasPrzez = 180L
            delay(czasPrzez)
            if (!gladzikAkt && !obsluzone) {
                gladzikAkt = true
                Pole.gladzikStart()
                Sterowanie.wibruj(12)
                kurTryb.value = true
            }
        }
        // resztaX and resztaY count the cursor steps already sent, so each move sends only the
        // difference.
        var resztaX = 0
        var resztaY = 0
        var skasowaneSlowa = 0
        while (true) {
            val zdarzenie = awaitPointerEvent()
            // Prefers the pointer that started the gesture, falls back to any change, and ends the
            // gesture if there is none.
            val c = zdarzenie.changes.firstOrNull { it.id == dzieciak.id }
                ?: zdarzenie.changes.firstOrNull()
                ?: break
            c.consume()
            val dx = c.position.x - startX
            val dy = c.position.y - startY
            if (!c.pressed) break
            if (!obsluzone) {
                val listaDym = dym.value
                if (listaDym != null) {
                    // One item per szerDym of drag, rounded: szerDym 40 and dx 50 give 1.75, which
                    // becomes 1. Negative values truncate toward zero and are then clamped.
                    wyb.value = (dx / szerDym + 0.5f).toInt().coerceIn(0, listaDym.length - 1)
                } else {
                    if (pl != null) {
                        // An upward swipe past gora, kept within a cone (|dx| below 0.7 of the
                        // rise or 10 dp), picks the first character. Falling back below 0.6 of
                        // gora clears it.
                        if (dy < -gora && abs(dx) < maxOf(-dy * 0.7f, gestosc.density * 10)) {
                            jobPodpowiedzi?.cancel()
                            podpowiedz = pl.take(1)
                        } else if (podpowiedz != null && dy > -gora * 0.6f) podpowiedz = null
                    }
                    if (k == "bksp") {
                        // The first 2 krok of leftward drag are free, then each further 2.5 krok
                        // deletes one more word: krok 10 and dx -45 give d = 2.
                        val d = if (-dx < 2f * krok) 0 else ((-dx - 2f * krok) / (krok * 2.5f)).toInt() + 1
                        if (d > skasowaneSlowa) {
                            jobPowtarz?.cancel()
                            skasowano = true
                            // Deletes only the words beyond those already deleted, so holding
                            // still repeats nothing.
                            repeat(d - skasowaneSlowa) { KlawBober.kasujSlowo() }
                            Sterowanie.wibruj(12)
                            skasowaneSlowa = d
                        }
                    } else {
                        // Ruch kursora zaczyna się po wyraźnym przesunięciu,
                        // które jest dłuższe niż 120 ms albo dostatecznie duże.
                        val ogolnyRuch = abs(dx) > krok || abs(dy) > krok * 1.8f
                        val ruchNamyslny = c.uptimeMillis - tDown > 120L ||
                            abs(dx) > 2 * krok || abs(dy) > krok * 3.6f
                        if (k == "spacja" && (gladzikAkt || ogolnyRuch && ruchNamyslny)) {
                            if (!gladzikAkt) {
                                gladzikAkt = true
                                Pole.gladzikStart()
                            }
                            jobPodpowiedzi?.cancel()
                            // Steps are truncated: krok 20 and dx 65 give 3, and with 2 already
                            // sent, one step is sent.
                            val dxK = (dx / (if (kurTryb.value) krokDrobny else krok)).toInt()
                            val dyK = (dy / (krok * 1.8f)).toInt()
                            val ddx = dxK - resztaX
                            val ddy = dyK - resztaY
                            if (ddx != 0 || ddy != 0) { KlawBober.gladzik(ddx, ddy); Sterowanie.tyk() }
                            resztaX += ddx; resztaY += ddy
                        }
                    }
                }
            }
        }
        wcis.value = false
        // Clears the preview only if it belongs to this key.
        if (
            KlawBober.podglad?.k == k
        ) KlawBober.podglad = null
        dotyk()
        // Hands back the same callback given to nowyDotyk at press time.
        KlawBober.puszczony(gdyPuszczen)
    }
}
