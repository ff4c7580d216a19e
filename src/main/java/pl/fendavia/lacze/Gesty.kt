/*
 * Turns touch-down, move and lift events into mouse motion, clicks, scroll, zoom, arrow keys and
 * typing-mode toggles, all sent to a WyjsciePada. dotyk, ruch and puszczony are called per finger
 * in that order. tyk must also be called periodically, because the hold-to-grab timer and scroll
 * momentum only advance there. Motion and scroll build up as fractional values, and wypusc emits
 * only whole units while keeping the remainder. Per-gesture state (start time, travel, peak finger
 * count, two-finger mode) is reset by the first finger down and read on the last finger up.
 */
package pl.fendavia.lacze

/** Silnik gestow ekranu dotykowego: ruch kursora, przewijanie, zoom, przeciaganie, kliki, prawy klik, chwyt.
 *
 * Zegar i wyjscie przychodza z zewnatrz. */
@Suppress("LocalVariableName", "PropertyName")
class Gesty(
    private val zegar: () -> Long,
    private val ust: () -> UstPada,
    private val wyj: WyjsciePada,
    private val pisze: () -> Boolean = { false },
) {
    // Live finger positions keyed by pointer id; insertion order also decides which two fingers
    // dystans measures.
    private val palce = mutableMapOf<Long, P>()
    private var startT = 0L; private var moved = 0.0; private var multi = false
    private var last = P(0.0, 0.0)
    private var dragging = false
    private var pinchDistance = 0.0; private var dyAcc = 0.0
    // Marks that there was no recent tap; dividing by 4 keeps startT - lastTap from overflowing
    // while staying far above every threshold.
    private var lastTap = Long.MIN_VALUE / 4
    var chwycone = false; private set
    // Time at which a still-held single finger becomes a grab; 0 means no grab is pending.
    private var grabDo = 0L
    private var kursorV = 0.0; private var kursorT = 0L
    private var cursorResidualX = 0.0; private var cursorResidualY = 0.0
    private var accumulatedX = 0.0; private var accumulatedY = 0.0; private var accumulatedScroll = 0.0
    // max jednoczesnie palcow, tryb dwoch palcow
    private var maxTouches = 0
    private var pMode: String? = null         // null | "zoom" | "scroll"
    private var pinchDistSum = 0.0; private var pinchMoveSum = 0.0
    private var pinchZoomAcc = 0.0            // akumulator trybu zoom
    private var pTPrev = 0L
    // rozped: bufor na wygladzanie predkosci puszczenia
    private var releaseSum = 0.0; private var releaseStartTime = 0L
    private var releaseVelocity = 0.0; private var releaseTime = 0L
    // rozped-szybowanie
    private var rTrwa = false; private var rozpedSpeed = 0.0; private var rPrev = 0L

    val palcow: Int get() = palce.size
    val przeciaga: Boolean get() = dragging
    private fun kursorTekstAktywny(): Boolean = pisze() && ust().kursorWTekscie
    // The double-tap typing toggle is active when dwaPad is "tryb", or when it is "zalezy" while
    // typing.
    private fun dwaPadTryb(): Boolean { val p = ust(); return p.dwaPad == "tryb" || (p.dwaPad == "zalezy" && pisze()) }
    /** Dotyk zatrzymal rozped: jego puszczenie nie daje kliku. */
    private var bezKlik = false

    fun dotyk(id: Long, x: Double, y: Double, czas: Long? = null) {
        val t = czas ?: zegar()
        palce[id] = P(x, y)
        val n = palce.size
        if (n == 1) {
            // nowy palec zatrzymuje rozped przewijania
            bezKlik = rozpedStop()
        }
        maxTouches = maxOf(maxTouches, n)
        if (n == 1) {
            startT = t; moved = 0.0; multi = false; kursorV = 0.0; kursorT = 0L
            cursorResidualX = 0.0; cursorResidualY = 0.0
            wyj.gestStart()
            // dwa szybkie stuki w trybie dwaPad to przelacznik pisania.
            if (dwaPadTryb() && startT - lastTap < DWA_PAD_MS && !chwycone) {
                // drugi stuk obsluzy puszczony()
            } else if (startT - lastTap < STUK_PRZYTRZYMAJ_MS && !chwycone) {
                // A touch within 300 ms of a single-tap click presses the button and keeps it
                // down, so the finger drags until lifted.
                dragging = true; wyj.mysz("down")
            } else if (ust().chwyt && !chwycone && !kursorTekstAktywny()) {
                // daj czas na chwyt przytrzymaniem
                grabDo = t + GRAB_MS
            }
        } else { multi = true; grabDo = 0L }
        if (n == 2) {
            // drugi palec zeruje pomiar rozpedu
            releaseVelocity = 0.0; releaseTime = 0L; releaseStartTime = 0L
            // pinchDistance starts at the current gap, so the first move measures only new change.
            pMode = null; pinchDistance = dystans()
            pinchDistSum = 0.0; pinchMoveSum = 0.0; pinchZoomAcc = 0.0
            dyAcc = 0.0; pTPrev = 0L
        }
        // Resets the reference to the new centroid so that adding a finger does not register as
        // movement.
        last = srodek()
    }

    fun ruch(pozycje: Map<Long, Pair<Double, Double>>, czas: Long? = null) {
        // Unknown ids are ignored, so moves for a finger never passed to dotyk have no effect.
        for ((id, v) in pozycje) { palce[id]?.let { it.x = v.first; it.y = v.second } }
        if (palce.isEmpty()) return
        val t = czas ?: zegar()
        val s = srodek()
        val ddx = s.x - last.x; val ddy = s.y - last.y
        moved += kotlin.math.abs(ddx) + kotlin.math.abs(ddy)
        val p = ust()

        if (palce.size >= 2) {
            // dwa palce: tryb (zoom/scroll) ustalany po przekroczeniu progu
            val d = dystans(); val dd = d - pinchDistance; pinchDistance = d
            // The mode is chosen once per two-finger contact. With lupa on, zoom wins only when
            // the summed gap change exceeds both 10 px and the centroid travel; otherwise centroid
            // travel over 10 px means scroll. With lupa off, any combined motion over 10 px means
            // scroll.
            if (pMode == null) {
                pinchDistSum += dd
                pinchMoveSum += kotlin.math.abs(ddx) + kotlin.math.abs(ddy)
                dyAcc += ddy
                pMode = when {
                    p.lupa && kotlin.math.abs(pinchDistSum) > 10.0 &&
                        kotlin.math.abs(pinchDistSum) > pinchMoveSum -> "zoom"
                    !p.lupa && pinchMoveSum + kotlin.math.abs(pinchDistSum) > 10.0 -> "scroll"
                    pinchMoveSum > 10.0 -> "scroll"
                    else -> pMode
                }
            }
            if (pMode == "zoom") {
                moved += kotlin.math.abs(dd); pinchZoomAcc += dd
                // Each 22 px of gap change is one zoom step, with at most 3 passed per call. The
                // accumulator shrinks only when wyj.zoom reports it handled the steps, so 50 px
                // gives 2 steps and leaves 6 px.
                val kroki = (pinchZoomAcc / ZOOM_STEP_PX).toInt()
                if (kroki != 0) { val wyslane = kroki.coerceIn(-3, 3); if (wyj.zoom(wyslane)) pinchZoomAcc -= wyslane * ZOOM_STEP_PX }
            } else if (pMode == "scroll") {
                // pionowe przewijanie, opcjonalnie odwrocone
                val mnoz = if (p.odwroc) -1.0 else 1.0
                if (p.stylPrzewijania == "pierwsza") {
                    // Vertical travel collected while the mode was undecided is applied once, then
                    // plain per-move deltas follow. Velocity is cleared, so this style never
                    // starts momentum.
                    val dy = if (dyAcc != 0.0) dyAcc else ddy
                    accumulatedScroll += dy * p.przewSzybkosc * mnoz
                    dyAcc = 0.0; releaseVelocity = 0.0; releaseTime = 0L; releaseStartTime = 0L
                } else {
                    val dy = if (dyAcc == 0.0) ddy else dyAcc
                    // Finger speed in px/ms, with the interval floored at 4 ms and the first
                    // sample assuming 16 ms.
                    val v = kotlin.math.abs(ddy) / maxOf(4.0, (t - (if (pTPrev != 0L) pTPrev else t - 16)).toDouble())
                    dyAcc = 0.0; pTPrev = t
                    // Gain grows with speed: at 1 px/ms przewWzmocnienie gives (1+1.2)*1.5 = 3.3,
                    // and przewSzybkosc 1.5 leaves that unchanged.
                    val krok = dy * przewWzmocnienie(v) * (p.przewSzybkosc / 1.5) * mnoz
                    accumulatedScroll += krok
                    // pomiar predkosci do rozpedu, ograniczony do +-3
                    if (releaseStartTime == 0L) { releaseStartTime = t - 16; releaseSum = 0.0 }
                    releaseSum += krok
                    // Velocity is sampled over windows of at least 8 ms and blended half-and-half
                    // with the previous estimate. releaseTime marks the last scroll sample for
                    // rozpedStart.
                    if (t - releaseStartTime >= 8L) {
                        // wygladzanie predkosci
                        releaseVelocity = (0.5*releaseVelocity + 0.5*(releaseSum/(t-releaseStartTime))).coerceIn(-3.0,3.0)
                        releaseStartTime = t; releaseSum = 0.0
                    }
                    releaseTime = t
                }
            }
        } else if (!multi && kursorTekstAktywny()) {
            kursorTekst(ddx, ddy)
        } else if (!multi) {
            // pojedynczy palec: ruch kursora myszy
            val dt = maxOf(4L, minOf(100L, t - (if (kursorT != 0L) kursorT else t - 16))).toDouble()
            kursorT = t
            kursorV = 0.6 * kursorV + 0.4 * (kotlin.math.hypot(ddx, ddy) / dt)
            // tryb kciuka mnozy czulosc
            val kciuk = if (p.kciuk) KCIUK_MNOZNIK else 1.0
            val g = kursorWzmocnienie(kursorV, p.przyspieszenie) * p.kursor * kciuk
            accumulatedX += ddx * g; accumulatedY += ddy * g
        }
        last = s
        wypusc()
    }

    /** Zdjecie palca: rozped przewijania, kliki, prawy klik, przelaczanie pisania. */
    fun puszczony(id: Long, czas: Long? = null) {
        // Lifting an unknown or already removed id does nothing.
        if (palce.remove(id) == null) return
        val t = czas ?: zegar()
        val n = palce.size
        // Momentum starts when scroll drops below two fingers, whichever finger lifts first.
        if (n < 2 && pMode == "scroll") { rozpedStart(t); pMode = null }
        // With a finger still down, the centroid reference moves to it so the next ruch does not
        // jump.
        if (n > 0) { last = srodek(); return }       // puscil jeden z dwoch
        if (pMode == "zoom") pMode = null
        grabDo = 0L
        // A tap lasts under 250 ms with under 8 px of accumulated travel.
        val stuk = t - startT < 250 && moved < 8
        // Branch order matters: an active drag, a held grab or a touch that stopped momentum
        // consumes the lift before any tap is read. maxTouches is the peak count, so a two-finger
        // tap is a right click even if the fingers lift separately.
        when {
            dragging -> { wyj.mysz("up"); dragging = false }
            // A single tap while grabbed releases the grab, and lastTap is reset so this tap
            // cannot start a tap-drag.
            chwycone -> { if (stuk && maxTouches == 1) { chwyc(false); wyj.blysk(); lastTap = Long.MIN_VALUE / 4 } }
            bezKlik -> { bezKlik = false }
            // dwuklik w trybie dwaPad przelacza tryb pisania.
            stuk && maxTouches == 1 && dwaPadTryb() && startT - lastTap < DWA_PAD_MS -> {
                lastTap = Long.MIN_VALUE / 4
                // In "zalezy" mode, or when already typing, this double tap turns typing off;
                // otherwise it turns typing on.
                wyj.blysk(); wyj.trybPisania(if (ust().dwaPad == "zalezy" || pisze()) false else true)
            }
            stuk && maxTouches == 3 -> { wyj.blysk(); wyj.trybPisania(!pisze()); lastTap = Long.MIN_VALUE / 4 }
            // Only a plain click records lastTap, which enables tap-and-drag or the dwaPad double
            // tap on the next touch.
            stuk && maxTouches == 1 -> { wyj.mysz("click"); lastTap = t; wyj.blysk() }
            stuk && maxTouches == 2 -> { wyj.mysz("rclick"); wyj.blysk() }
        }
        maxTouches = 0
        wypusc()
        wyj.gestKoniec()
    }

    /** Anulowanie gestu: wszystkie palce znikaja. */
    fun anuluj() {
        val bylo = palce.isNotEmpty()
        // Clears momentum and any pending grab, but a held grab stays; puscWszystko releases that
        // too.
        palce.clear(); grabDo = 0L; rozpedStop(); maxTouches = 0; pMode = null
        if (dragging) { dragging = false; wyj.mysz("up") }
        if (bylo) wyj.gestKoniec()
    }

    /** Jak anuluj(), ale zwalnia tez trzymany chwyt. */
    fun puscWszystko() { anuluj(); chwyc(false) }

    fun chwyc(wl: Boolean) {
        // Repeated calls with the same state send nothing, so the button is never pressed or
        // released twice.
        if (wl == chwycone) return
        chwycone = wl
        wyj.chwycone(wl)
        wyj.mysz(if (wl) "down" else "up")
    }

    /** Okresowy krok: chwyt przytrzymaniem i rozped przewijania. */
    fun tyk() {
        val t = zegar()
        if (grabDo != 0L && t >= grabDo) {
            grabDo = 0L
            // The grab fires only if the single finger stayed within 6 px of travel and no
            // tap-drag started.
            if (moved < GRAB_RUCH_PX && !multi && !dragging && palce.isNotEmpty()) chwyc(true)
        }
        if (rTrwa) {
            // The step is capped at 50 ms so a late tick cannot fling far. Speed decays with a 320
            // ms time constant: speed 1.0 over a 16 ms tick adds 16 units and drops to about 0.95.
            val dtMs = minOf(50L, t - rPrev).toDouble(); rPrev = t
            accumulatedScroll += rozpedSpeed * dtMs
            rozpedSpeed *= Math.exp(-dtMs / 320.0)
            if (kotlin.math.abs(rozpedSpeed) < 0.015) rTrwa = false
        }
        wypusc()
    }

    val rozpedTrwa: Boolean get() = rTrwa

    // ---- wewnetrzne ----

    private fun rozpedStop(): Boolean { val b = rTrwa; rTrwa = false; return b }
    private fun rozpedStart(teraz: Long) {
        rozpedStop()
        val p = ust()
        // Momentum needs the option on, a scroll sample within the last 90 ms and a speed of at
        // least 0.05 units/ms; otherwise a slow or paused lift just stops.
        if (!p.rozped || teraz - releaseTime > 90 || kotlin.math.abs(releaseVelocity) < 0.05) return
        rozpedSpeed = releaseVelocity; rPrev = teraz; rTrwa = true
    }

    private fun kursorTekst(dx: Double, dy: Double) {
        cursorResidualX += dx; cursorResidualY += dy
        // wspolny limit 8 strzalek na oba kierunki
        var kroki = 0
        while (kotlin.math.abs(cursorResidualX) >= KROK_X && kroki < 8) {
            wyj.strzalka(if (cursorResidualX > 0) "right" else "left")
            cursorResidualX -= kotlin.math.sign(cursorResidualX) * KROK_X; kroki++
        }
        while (kotlin.math.abs(cursorResidualY) >= KROK_Y && kroki < 8) {
            wyj.strzalka(if (cursorResidualY > 0) "down" else "up")
            cursorResidualY -= kotlin.math.sign(cursorResidualY) * KROK_Y; kroki++
        }
    }

    private fun wypusc() {
        // Whole units are emitted and the rounded-off remainder is kept, so 2.6 sends 3 and leaves
        // -0.4, and slow motion is not lost.
        val wx = Math.round(accumulatedX).toInt(); val wy = Math.round(accumulatedY).toInt()
        if (wx != 0 || wy != 0) { accumulatedX -= wx; accumulatedY -= wy; wyj.ruch(wx, wy) }
        val ws = Math.round(accumulatedScroll).toInt()
        if (ws != 0) { accumulatedScroll -= ws; wyj.przewin(ws) }
    }

    private fun srodek(): P {
        // With no fingers the last centroid is copied, so callers see a zero delta.
        if (palce.isEmpty()) return P(last.x, last.y)
        var sx = 0.0; var sy = 0.0
        for (v in palce.values) { sx += v.x; sy += v.y }
        return P(sx / palce.size, sy / palce.size)
    }

    private fun dystans(): Double {
        val v = palce.values.toList()
        if (v.size < 2) return 0.0
        // Uses the first two fingers in insertion order and ignores any others.
        return kotlin.math.hypot(v[0].x - v[1].x, v[0].y - v[1].y)
    }

    private class P(var x: Double, var y: Double)

    companion object {
        const val DWA_PAD_MS = 500L
        const val GRAB_MS = 700L
        const val GRAB_RUCH_PX = 6.0
        const val KCIUK_MNOZNIK = 1.7
        const val KROK_X = 14.0
        const val KROK_Y = 28.0
        const val STUK_PRZYTRZYMAJ_MS = 300L
        const val ZOOM_STEP_PX = 22.0

        /**
         * Each curve holds the gain at slow speed, the gain at fast speed, and the speed in px/ms
         * at which the fast gain is reached.
         */
        val KRZYWE: Map<String, DoubleArray> = mapOf(
            "brak" to doubleArrayOf(2.4, 2.4, 1.0),
            "lagodne" to doubleArrayOf(2.0, 3.6, 1.6),
            "mocne" to doubleArrayOf(1.4, 5.0, 1.0),
        )

        /** Wzmocnienie kursora zalezne od predkosci palca i wybranej krzywej. */
        fun kursorWzmocnienie(vPxMs: Double, krzywa: String): Double {
            val k = KRZYWE[krzywa] ?: KRZYWE.getValue("lagodne")
            // Linear ramp from 0.1 px/ms up to k[2]. For "lagodne" at 0.85 px/ms, t=0.5 and the
            // gain is 2.8; "brak" stays flat at 2.4; an unknown name falls back to "lagodne".
            val t = ((vPxMs - 0.1) / (k[2] - 0.1)).coerceIn(0.0, 1.0)
            return k[0] + (k[1] - k[0]) * t
        }

        /** Wzmocnienie przewijania zalezne od predkosci palca. */
        fun przewWzmocnienie(vPxMs: Double): Double {
            // t is capped at 2.5, so the gain ranges from 1.5 at rest to 5.25 from about 2.1 px/ms
            // upward.
            val t = minOf(2.5, vPxMs * 1.2)
            return (1.0 + t) * 1.5
        }
    }
}
