/*
 * Turns raw touch events (down, move, up by pointer id) into mouse input on a zoomable, pannable
 * picture of a remote screen. That input covers cursor moves, clicks, press-and-drag, wheel
 * scrolling with momentum, pinch zoom and a three-finger vertical swipe. dol, ruch and gora keep
 * the finger map and per-gesture state, and send button, move and wheel events either to the
 * target's methods or as short JSON strings through wyslij. The view state s, tx, ty maps the
 * fitted base rectangle into scene pixels, and every change passes through widokTnij. The host
 * must call tyk periodically for delayed grabs, deferred right clicks, momentum and throttled
 * wheel output.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.truncate
import org.json.JSONObject

/**
 * Interpreter gestów dotykowych na powiększonym, przesuwalnym pulpicie.
 */
class PulpitGesty(
    /** Zegar w milisekundach. */
    private val zegar: () -> Long,
    /** Wysyła zdarzenie wejścia jako JSON, gdy nie ma celu. */
    private val wyslij: (String) -> Unit,
    /** Wibracja przy chwyceniu do przeciągania. */
    private val drgnij: () -> Unit = {},
    /** Gdy ustawiony, zdarzenia idą bezpośrednio metodami celu, a nie przez [wyslij]. */
    private val cel: GestyCel? = null,
) {

    /** Gest trzech palców w pionie; true = w górę. */
    var trzyPalce: ((Boolean) -> Unit)? = null

    /** Geometria sceny pulpitu: rozmiar widoku (px) + naturalny rozmiar obrazu. */
    fun scena(w: Double, h: Double, obrazW: Double, obrazH: Double, doGory: Boolean) {
        // New geometry can make the current pan or scale out of range, so the view is re-clamped
        // right after storing it.
        this.sceneW = w; this.sceneH = h; this.obrazW = obrazW; this.obrazH = obrazH; this.oknoGora = doGory
        widokTnij()
    }

    /** Widoczny obszar sceny (px), [x, y, w, h]; null = cała scena. */
    private var obszar: DoubleArray? = null

    fun obszar(x: Double, y: Double, w: Double, h: Double) {
        val o = obszar
        // Identical values return early, so repeated layout callbacks do not re-clamp the view.
        if (o != null && o[0] == x && o[1] == y && o[2] == w && o[3] == h) return
        obszar = doubleArrayOf(x, y, w, h); widokTnij()
    }

    /** Odsłonięte prostokąty sceny (px). */
    private var odsloniete: List<PasyPulpitu.Prost> = emptyList()

    fun odsloniete(m: List<PasyPulpitu.Prost>, pokazKursor: Boolean) {
        // Compared with List equality, so an equal list of rectangles is a no-op.
        if (m == odsloniete) return
        odsloniete = m; widokTnij()
        // The cursor is pulled into an exposed rectangle only after the view is re-clamped, and
        // only when asked and the list is non-empty.
        if (pokazKursor && m.isNotEmpty()) doOdslonietego()
    }

    /** Prostokąty sceny, w których dotyk jest pomijany. */
    private var zakryte: List<PasyPulpitu.Prost> = emptyList()

    // Only dol consults this list. A finger landing inside is never added to palce, so its later
    // ruch and gora calls find no entry and return.
    fun zakryte(m: List<PasyPulpitu.Prost>) { zakryte = m }

    /** Przesuń widok najmniej, jak trzeba, żeby kursor znalazł się w najbliższym odsłoniętym miejscu;
     *  bez ruchu, gdy już tam jest. */
    private fun doOdslonietego() {
        // Among all exposed rectangles, the one needing the shortest shift (Euclidean length)
        // wins. Example: cursor at (100, 50) and rect x 200..400, y 0..300 gives dx = 224 - 100 =
        // 124 and dy = 0.
        val (w, h) = kursorNaScenie() ?: return
        val (dx, dy) = odsloniete.map { p ->
            revealOffset(w, p.x, p.prawo) to revealOffset(h, p.y, p.dol)
        }.minByOrNull { hypot(it.first, it.second) } ?: return
        if (dx == 0.0 && dy == 0.0) return
        // The cursor's scene position includes tx and ty, so adding the offset moves the cursor by
        // exactly that much, before widokTnij limits it.
        tx += dx; ty += dy; widokTnij()
    }

    /** Najmniejsze przesunięcie przyciągające v do [lo, hi] z zapasem do 24 px od krawędzi. */
    private fun revealOffset(v: Double, lo: Double, hi: Double): Double {
        // The margin is at most half the span, so the two bounds meet rather than cross. A 30 px
        // wide rect gives m = 15, pinning v to its centre.
        val m = min(MARGINES_KLAW, (hi - lo) / 2)
        return v.coerceIn(lo + m, hi - m) - v
    }

    /** Widoczny obszar sceny; domyślnie cała scena. */
    private fun obs(): DoubleArray { val o = obszar; return if (o == null || !(o[2] > 0.0 && o[3] > 0.0)) doubleArrayOf(0.0, 0.0, sceneW, sceneH) else o }

    /** Baza obrazu (dopasowanie przy skali 1) w układzie sceny; null, gdy nie ma jeszcze klatki. */
    fun bazowy(): DoubleArray? {
        // Returns null until both view and image sizes are positive; callers then do nothing.
        if (sceneW <= 0 || sceneH <= 0 || obrazW <= 0 || obrazH <= 0) return null
        // The local s here is the fit scale, not the zoom field. Example: area 1000x600 and image
        // 1920x1080 give s ≈ 0.521, base 1000x562.5, bx 0, and by 18.75 (or 0 when oknoGora).
        val o = obs(); val s = min(o[2] / obrazW, o[3] / obrazH)
        val bw = obrazW * s; val bh = obrazH * s
        val bx = o[0] + (o[2] - bw) / 2; val by = o[1] + (if (oknoGora) 0.0 else (o[3] - bh) / 2)
        return doubleArrayOf(bx, by, bw, bh)
    }

    /** Prostokąt obrazu po powiększeniu/przesunięciu, w układzie sceny. */
    fun obraz(): DoubleArray? = bazowy()?.let { doubleArrayOf(tx + it[0] * s, ty + it[1] * s, it[2] * s, s * it[3]) }

    /** Pozycja kursora w układzie sceny; null, gdy nie ma klatki. */
    fun kursorNaScenie(): DoubleArray? = obraz()?.let { doubleArrayOf(it[0] + kx * it[2], it[1] + ky * it[3]) }

    /** Domknij skalę i przesunięcie do obszaru sceny; przy odsłoniętych miejscach rozszerz dozwolony
     *  zakres przesunięcia, żeby obraz dało się do nich przesunąć. */
    private fun widokTnij() {
        // Scale is clamped even when there is no frame yet.
        s = s.coerceIn(1.0, SKALA_MAX)
        val b = bazowy() ?: return
        // Near-1 zoom snaps to an exact identity view, since zaKursorem tests s == 1.0 exactly.
        if (s < 1.005) { s = 1.0; tx = 0.0; ty = 0.0; return }
        val o = obs()
        // The raw pan is kept so it can be re-clamped against a range widened for exposed
        // rectangles.
        val surowyTx = tx; val surowyTy = ty
        // Horizontally a picture smaller than the area is always centred. Vertically it is centred
        // only when not top-aligned, matching bazowy.
        tx = align(tx, o[0], o[2], b[2], b[0], true)
        ty = align(ty, o[1], o[3], b[3], b[1], !oknoGora)
        if (odsloniete.isEmpty()) return
        val okno = MARGINES_KLAW
        // The range only grows: tx may drop until the image's right edge reaches the leftmost
        // exposed right edge minus 24, and rise until its left edge reaches the rightmost exposed
        // left edge plus 24.
        val minX = odsloniete.minOf { it.prawo } - okno
        val maxX = odsloniete.maxOf { it.x } + okno
        tx = surowyTx.coerceIn(minOf(tx, minX - s * (b[0] + b[2])), maxOf(tx, maxX - s * b[0]))
        val minY = odsloniete.minOf { it.dol } - okno
        val maxY = odsloniete.maxOf { it.y } + okno
        ty = surowyTy.coerceIn(minOf(ty, minY - s * (b[1] + b[3])), maxOf(ty, maxY - s * b[1]))
    }

    // If the scaled length fits, pan is fixed so the image sits at the start or is centred.
    // Otherwise pan is clamped so the image covers the area. Example: or 0, ol 1000, os 1000, obs
    // 0, s 2 gives pan in [-1000, 0].
    private fun align(pan: Double, or: Double, ol: Double, os: Double, obs: Double, wysrodkuj: Boolean): Double =
        if (s * os <= ol) or + (if (wysrodkuj) (ol - os * s) / 2 else 0.0) - s * obs
        else min(or - s * obs, max(or + ol - os * s - s * obs, pan))

    /** Wróć do skali 1 bez przesunięcia. */
    fun dopasuj() { s = 1.0; tx = 0.0; ty = 0.0 }

    /** Powiększ do podanej skali (do 4×), wyśrodkowując widok na kursorze. */
    fun lupa(skala: Double = 2.0) {
        val b = bazowy() ?: return
        val o = obs(); val k = skala.coerceIn(1.0, SKALA_MAX)
        s = k
        // Puts the cursor's point at the centre of the visible area. Example: cursor at kx 0.5 on
        // a 0..1000 base with k 2 gives tx = 500 - 1000 = -500.
        tx = o[0] + o[2] / 2 - (b[0] + kx * b[2]) * k
        ty = o[1] + o[3] / 2 - k * (b[1] + ky * b[3])
        widokTnij()
    }

    /** Powiększenie o k wokół punktu (fx, fy w układzie sceny) z przesunięciem o (dx, dy). */
    private fun szczyp(k: Double, fx: Double, fy: Double, dx: Double, dy: Double) {
        // Content under (fx - dx) is kept under fx: its unscaled offset (fx - dx - tx) / s is
        // rescaled by nz. At the 4× limit nz equals s, so only the pan applies.
        val nz = (s * k).coerceIn(1.0, SKALA_MAX)
        tx = fx - (fx - dx - tx) * nz / s
        ty = fy - (fy - dy - ty) * nz / s
        s = nz; widokTnij()
    }

    /** Przy powiększeniu przesuń widok, gdy kursor zbliży się do krawędzi obszaru (margines 20% boku,
     *  najwyżej 56 px); przy odsłoniętych miejscach przyciągnij do nich. */
    private fun zaKursorem() {
        // Edge following runs only when zoomed in relative mode.
        if (s == 1.0 || bezposredni) return
        if (odsloniete.isNotEmpty()) { doOdslonietego(); return }
        val (w, h) = kursorNaScenie() ?: return; val o = obs()
        // Margins are 20% of the side, capped at 56 px: a 200 px wide area gets 40 px, a 1000 px
        // one gets 56.
        val mx = min(MARGINES, o[2] * 0.2); val my = min(MARGINES, o[3] * 0.2)
        val relX = w - o[0]; val relY = h - o[1]
        // Example: cursor 10 px from the left with a 56 px margin gives dx = 46, so the picture
        // shifts right until the cursor sits at the margin.
        val dx = when { relX < mx -> mx - relX; relX > o[2] - mx -> o[2] - mx - relX; else -> 0.0 }
        val dy = when { relY < my -> my - relY; relY > o[3] - my -> o[3] - my - relY; else -> 0.0 }
        if (dx == 0.0 && dy == 0.0) return
        tx += dx; ty += dy; widokTnij()
    }

    /** Zaokrąglenie do 5 miejsc po przecinku. */
    private fun r5(v: Double): Double = round(v * 100_000) / 100_000

    /** Wciśnięcie/zwolnienie przycisku myszy (0 = lewy, 2 = prawy); powtórzony stan jest pomijany. */
    private fun przycisk(b: Int, dol: Boolean) { if (dol == (b in wcisniete)) return
        // The set is updated before sending, so duplicate presses and releases of an unpressed
        // button are dropped.
        if (dol) wcisniete.add(b) else wcisniete.remove(b)
        // With a target set the call goes to it; otherwise JSON carries t "d" or "u", button b,
        // and cursor x, y rounded to 5 decimals.
        cel?.przycisk(b, dol) ?: wyslij(JSONObject().put("t", if (dol) "d" else "u").put("b", b).put("x", r5(kx)).put("y", r5(ky)).toString()) }
    // A click is an immediate press and release at the current cursor.
    private fun klik(b: Int) { przycisk(b, true); przycisk(b, false) }

    /** Lewy przycisk trzymany z zewnątrz. */
    var trzymaj = false
        private set

    /** true = wciśnij lewy przycisk w bieżącym miejscu, false = wypuść. */
    fun trzymajLewy(wl: Boolean) {
        // Repeating the current state does nothing.
        if (wl == trzymaj) return
        trzymaj = wl
        // Clearing przeciag makes gora treat the release as externally managed instead of ending a
        // drag.
        if (wl) { przeciag = false; przycisk(0, true) } else przycisk(0, false)
    }

    /** Punkt sceny jako ułamek obrazu (0..1); null, gdy nie ma obrazu. */
    private fun ulamek(x: Double, y: Double): Pair<Double, Double>? {
        val o = obraz() ?: return null
        if (o[2] <= 0.0 || o[3] <= 0.0) return null
        // Fractions are clamped, so touches outside the picture pin the cursor to its edge.
        return ((x - o[0]) / o[2]).coerceIn(0.0, 1.0) to ((y - o[1]) / o[3]).coerceIn(0.0, 1.0)
    }

    /** Przesuń kursor do pozycji (0..1) i wyślij ruch. */
    private fun ruchDo(x: Double, y: Double) {
        // The cursor is a fraction of the image, independent of the view, so the move is sent
        // before zaKursorem shifts the view.
        kx = x.coerceIn(0.0, 1.0)
        ky = y.coerceIn(0.0, 1.0)
        cel?.ruch(kx, ky) ?: wyslij(JSONObject().put("t", "m").put("x", r5(kx)).put("y", r5(ky)).toString())
        zaKursorem()
    }

    // tx and ty are scene-pixel pan offsets and s the zoom factor, combined in obraz.
    var tx = 0.0; private set
    var ty = 0.0; private set
    var s = 1.0; private set

    /** Pozycja kursora (0..1) — trwała między wciśnięciami; stuknięcie klika tutaj. */
    var kx = 0.5; private set
    var ky = 0.5; private set

    // When false, dol ignores touches, and ruch or gora reset everything through zeruj.
    var wlaczone = true
    // Multiplies the speed-based gain for relative cursor motion.
    var czulosc = 1.0
    /** Rozpoznawanie szczypania dwoma palcami. */
    var szczypanie = true
    /** Tryb bezpośredni: kursor idzie za palcem. */
    var bezposredni = false
    /** Następne stuknięcie jednym palcem klika prawym przyciskiem. */
    var prawyRaz = false

    // True while the left button is held by a gesture: a long press, double tap or direct-mode
    // drag.
    var przeciag = false
        private set

    private var obrazW = 0.0; private var obrazH = 0.0
    private var sceneW = 0.0; private var sceneH = 0.0
    private var oknoGora = false
    // Insertion order means odleglosc always measures the first two fingers put down.
    private val palce = LinkedHashMap<Long, Palec>()
    private var on = false
    private var downMs = 0L
    // Accumulated centre travel, plus pinch distance change, in pixels. It decides taps (under 8)
    // and long-press grabs (under 6).
    private var ruch = 0.0
    /** Miejsce dotknięcia w trybie bezpośrednim — tam zaczyna się przeciąganie. */
    private var pressX = 0.0; private var pressY = 0.0
    // null while undecided, otherwise "szczyp", "przewin" or "trzy".
    private var tryb2: String? = null
    private var centerX = 0.0; private var centerY = 0.0
    private var pinchDist = 0.0
    // pinchDist gives the per-move distance change; pinchDistBase is the divisor for the zoom
    // ratio.
    private var pinchDistBase = 0.0
    private var multi = false
    private var maxPalcow = 0
    private var accumX = 0.0; private var accumY = 0.0
    private var lastMoveMs = 0L
    // flingVx and flingVy are momentum velocities in wheel units per millisecond.
    private var sampleStartMs = 0L; private var flingVx = 0.0; private var flingVy = 0.0; private var rozped = false
    /** Suma zmiany odległości palców i suma ruchu środka — rozstrzyga szczypanie a przewijanie. */
    private var pinchSumD = 0.0; private var moveSum = 0.0
    private var scrollSumX = 0.0; private var scrollSumY = 0.0
    private var tPrev = 0L
    private var gest3done = false
    private var speed = 0.0; private var lastSpeedMs = 0L

    // Deadline of a deferred right click; 0 means none pending.
    private var prawyDo = 0L

    private var grabUntilMs = 0L; private var rozpedPrev = 0L
    // Starting far in the past means the first tap is never a double tap, and halving
    // Long.MIN_VALUE keeps now minus it from overflowing.
    private var ostStukMs = Long.MIN_VALUE / 2; private var bezKlik = false
    // Fractional wheel amounts waiting to be sent as whole units.
    private var wheelDx = 0.0; private var wheelDy = 0.0; private var lastWheelMs = 0L
    private val wcisniete = HashSet<Int>()

    private class Palec(var x: Double, var y: Double)

    /** Wzmocnienie ruchu kursora zależne od prędkości palca. */
    private fun wzmocnienie(v: Double): Double {
        // Linear ramp between speeds 0.1 and vMax. Example: 0.85 px/ms gives fraction 0.5 and gain
        // 1.9; 0.1 or less gives 1.2, and 1.6 or more gives 2.6.
        val (lo, hi, vMax) = Triple(KRZYWA[0], KRZYWA[1], KRZYWA[2])
        return lo + (hi - lo) * ((v - 0.1) / (vMax - 0.1)).coerceIn(0.0, 1.0)
    }

    /** Wzmocnienie przewijania zależne od prędkości palców. */
    private fun przewWzmocnienie(pr: Double) = (1 + min(2.5, pr * 1.2)) * 1.5

    // Mean finger position; callers use it only while at least one finger is tracked.
    private fun srodek(): Pair<Double, Double> {
        var sx = 0.0; var sy = 0.0
        for (p in palce.values) { sx += p.x; sy += p.y }
        return sx / palce.size to sy / palce.size
    }

    private fun odleglosc(): Double {
        val l = palce.values.toList()
        // Below two fingers the distance is 0.
        return if (l.size >= 2) hypot(l[0].x - l[1].x, l[0].y - l[1].y) else 0.0
    }

    /** Zatrzymaj rozpęd; zwraca, czy trwał. */
    private fun rozpedStop(): Boolean {
        val byl = rozped
        rozped = false
        return byl
    }

    private fun rozpedStart() {
        rozpedStop()
        // Momentum starts only if the last scroll step was within 90 ms and speed is at least 0.05
        // units/ms, so pausing before lifting gives no fling.
        if (zegar() - lastMoveMs <= 90L && !(hypot(flingVx, flingVy) < 0.05)) {
            rozped = true
            rozpedPrev = zegar()
        }
    }

    private fun kolko(dx: Double, dy: Double) {
        wheelDx += dx; wheelDy += dy
        kolkoWyslij(false)
    }

    /** Wyślij całkowitą część nagromadzonego kółka, najwyżej co 16 ms (chyba że zawsze). */
    private fun kolkoWyslij(zawsze: Boolean) {
        val now = zegar()
        // Sends at most every 16 ms; leftovers are flushed later by tyk.
        if (!zawsze && now - lastWheelMs < 16L) return
        // Truncation toward zero keeps the remainder's sign: 7.6 sends 7 and keeps 0.6, while -2.3
        // sends -2 and keeps -0.3. Each send is capped at ±1200, and the rest stays queued.
        val dx = truncate(wheelDx).coerceIn(-1200.0, 1200.0).toInt()
        val dy = truncate(wheelDy).coerceIn(-1200.0, 1200.0).toInt()
        if (dx == 0 && dy == 0) return
        wheelDx -= dx; wheelDy -= dy; lastWheelMs = now
        cel?.kolko(dx, dy) ?: wyslij(JSONObject().put("t", "k").put("dx", dx).put("dy", dy).toString())
    }

    // Runs whenever the finger count changes, re-baselining centre and distance so the jump of the
    // centre is not read as motion.
    private fun gest2Start() {
        val (cx, cy) = srodek()
        centerX = cx; centerY = cy
        val d = if (palce.size == 2) odleglosc() else 0.0
        pinchDist = d; pinchDistBase = d
        tryb2 = null
        pinchSumD = 0.0; moveSum = 0.0; scrollSumX = 0.0; scrollSumY = 0.0
        tPrev = 0L
        flingVx = 0.0; flingVy = 0.0
        lastMoveMs = 0L; sampleStartMs = 0L
    }

    // Drops all gesture, button and wheel state; an active pinch is first ended on the target.
    fun zeruj() {
        if (tryb2 == "szczyp") cel?.szczypKoniec()
        grabUntilMs = 0L; prawyDo = 0L
        rozpedStop()
        palce.clear()
        on = false; przeciag = false; multi = false; maxPalcow = 0
        tryb2 = null; pinchDist = 0.0
        for (b in wcisniete.toList()) przycisk(b, false)
        wcisniete.clear()
        wheelDx = 0.0; wheelDy = 0.0
        trzymaj = false; prawyRaz = false
    }

    fun dol(id: Long, x: Double, y: Double) {
        if (!wlaczone) return
        // Touches in covered rectangles are ignored entirely.
        if (zakryte.any { it.ma(x, y) }) return
        palce[id] = Palec(x, y)
        val now = zegar()
        if (palce.size == 1) {
            on = true; downMs = now; maxPalcow = 1; ruch = 0.0; multi = false; przeciag = false; speed = 0.0; lastSpeedMs = 0L
            tryb2 = null; pinchDist = 0.0
            // A touch that stops momentum sets bezKlik, so lifting it will not click.
            val inercja = rozpedStop(); bezKlik = inercja; centerX = x; centerY = y; grabUntilMs = 0
            // In direct mode the cursor jumps under the finger, and the press point is kept as the
            // drag origin.
            if (bezposredni) { pressX = x; pressY = y
                ulamek(x, y)?.let { (fx, fy) -> ruchDo(fx, fy) } }
            else if (!trzymaj) {
                // Within 300 ms of a tap this starts a drag at once. Otherwise a long-press grab
                // is armed for CHWYT_MS later, to be fired by tyk.
                if (!inercja && now - ostStukMs < DWA_STUK_MS) { przeciag = true; przycisk(0, true) } // szybkie drugie dotknięcie = przeciąganie
                else grabUntilMs = now + CHWYT_MS }
            return
        }
        // A second finger cancels any pending grab.
        multi = true; maxPalcow = max(maxPalcow, palce.size); grabUntilMs = 0
        // Once in three-finger mode, extra fingers do not reset the gesture.
        if (tryb2 == "trzy") return
        if (tryb2 == "szczyp") cel?.szczypKoniec()
        gest2Start()
        if (palce.size >= 3 && trzyPalce != null) { tryb2 = "trzy"; gest3done = false }
    }

    fun ruch(id: Long, x: Double, y: Double) {
        val p = palce[id] ?: return
        if (!on) return
        if (!wlaczone) { zeruj(); return }
        p.x = x; p.y = y
        val now = zegar()
        val (cx, cy) = srodek(); val mx = cx - centerX; val my = cy - centerY
        centerX = cx; centerY = cy; ruch += abs(mx) + abs(my)
        // The swipe fires once per gesture after 40 px of mostly vertical centre travel. Negative
        // travel means up, so true is passed.
        if (tryb2 == "trzy") {
            scrollSumX += mx; scrollSumY += my
            if (!gest3done && abs(scrollSumY) > PROG3 && abs(scrollSumY) > abs(scrollSumX)) {
                gest3done = true; trzyPalce?.invoke(scrollSumY < 0) }
            return
        }
        if (palce.size >= 2) {
            if (palce.size == 2) {
                val d = odleglosc(); val dd = d - pinchDist; pinchDist = d
                val start = tryb2 == null
                if (start) {
                    pinchSumD += dd; moveSum += abs(mx) + abs(my); scrollSumX += mx; scrollSumY += my
                    // Pinch wins when the summed distance change exceeds 10 px and the centre
                    // travel. Example: fingers spread 12 px while the centre moves 3 px gives
                    // pinch. Centre travel over 10 px gives scroll.
                    if (szczypanie && abs(pinchSumD) > PROG2 && abs(pinchSumD) > moveSum) tryb2 = "szczyp"
                    else if (moveSum > PROG2) tryb2 = "przewin"
                    if (tryb2 == null) return
                }
                if (tryb2 == "szczyp") {
                    // k is the ratio to the previous move's distance, guarded to 1 when either
                    // distance is 10 px or less. If the target handles the pinch, the local view
                    // is left alone.
                    ruch += abs(dd); val k = if (pinchDistBase > 10 && d > 10) d / pinchDistBase else 1.0; pinchDistBase = d
                    if (cel?.szczyp(k) == true) return
                    // Na starcie gestu przesunięcie nagromadzone przed rozstrzygnięciem, potem bieżące.
                    val sx = if (start) scrollSumX else mx; val sy = if (start) scrollSumY else my
                    szczyp(k, cx, cy, sx, sy); return }
            } else if (tryb2 == null) {
                scrollSumX += mx; scrollSumY += my
                if (ruch > PROG2) tryb2 = "przewin" else return
            }
            if (tryb2 == "przewin") {
                // Nagromadzone przed rozstrzygnięciem przesunięcie idzie w pierwszym kroku.
                val ruchX = if (scrollSumX == 0.0) mx else scrollSumX
                val ruchY = if (scrollSumY == 0.0) my else scrollSumY
                scrollSumX = 0.0; scrollSumY = 0.0
                // Finger speed in px/ms, with at least 4 ms elapsed and 16 ms assumed on the first
                // step. Gain example: 1 px/ms gives (1 + 1.2) × 1.5 = 3.3, capped at 5.25.
                val pr = hypot(mx, my) / max(4.0, (now - if (tPrev == 0L) now - 16 else tPrev).toDouble()); tPrev = now
                val gest = przewWzmocnienie(pr)
                val kx2 = ruchX * gest; val ky2 = ruchY * gest
                kolko(kx2, ky2)
                // Prędkość do rozpędu: próbki co najmniej 8 ms, wygładzane z poprzednią.
                if (sampleStartMs == 0L) { sampleStartMs = now - 16; accumX = 0.0; accumY = 0.0 }
                accumX += kx2; accumY += ky2
                if (now - sampleStartMs >= 8L) { val dt = (now - sampleStartMs).toDouble()
                    // Each new sample is averaged half and half with the previous velocity, then
                    // clamped to ±3 units/ms.
                    flingVx = (flingVx * 0.5 + accumX / dt * 0.5).coerceIn(-3.0, 3.0); flingVy = (flingVy * 0.5 + accumY / dt * 0.5).coerceIn(-3.0, 3.0)
                    sampleStartMs = now; accumX = 0.0; accumY = 0.0 }
                lastMoveMs = now; return
            }
            return
        }
        // After a multi-finger gesture, the last remaining finger does not move the cursor.
        if (multi) return
        if (bezposredni) {
            ulamek(x, y)?.let { (fx, fy) ->
                if (!przeciag && !trzymaj && ruch >= STUK_RUCH) {
                    ulamek(pressX, pressY)?.let { (px, py) -> kx = px; ky = py }
                    przeciag = true; przycisk(0, true) }
                ruchDo(fx, fy) }
            return
        }
        // The interval is clamped to 4..100 ms and speed smoothed 0.6 old to 0.4 new.
        val ondt = lastSpeedMs; val dt = (now - if (ondt == 0L) now - 16 else ondt).coerceIn(4, 100).toDouble(); lastSpeedMs = now
        speed = speed * 0.6 + (hypot(mx, my) / dt) * 0.4
        val mult = wzmocnienie(speed) * czulosc
        obraz()?.let { // ruch względny z przyspieszeniem zależnym od prędkości
            // Motion is divided by the displayed image size. Example: 10 px with gain 2 on a 1000
            // px wide image adds 0.02 to kx, and zooming in shrinks the step.
            ruchDo(kx + mx * mult / it[2], ky + my * mult / it[3]) }
    }

    fun gora(id: Long) {
        // Unknown ids, such as covered touches, are ignored.
        if (palce.remove(id) == null) return
        if (!on) return
        if (!wlaczone) { zeruj(); return }
        if (tryb2 == "szczyp" && palce.size < 2) cel?.szczypKoniec()
        if (palce.isEmpty()) {
            val now = zegar(); grabUntilMs = 0
            if (tryb2 == "przewin") rozpedStart()
            // A tap is under 250 ms with under 8 px travel; in direct mode a short-travel lift
            // counts at any duration.
            val tap = now - downMs < STUK_MS && ruch < STUK_RUCH
            val tap1 = tap || (bezposredni && ruch < STUK_RUCH)
            // Only the first matching branch runs, so drag release and momentum stops always take
            // precedence over clicks.
            when {
                trzymaj && maxPalcow == 1 -> przeciag = false  // wciśnięcie zarządzane z zewnątrz
                // If the drag was itself a quick tap, the tap time is cleared so a third tap does
                // not start another drag.
                przeciag -> { przeciag = false; przycisk(0, false); if (tap && maxPalcow == 1) ostStukMs = Long.MIN_VALUE / 2 } // koniec przeciągania = wypuść, nie kliknięcie
                bezKlik -> { /* dotyk zatrzymał rozpęd — bez kliknięcia */ }
                maxPalcow == 2 && tap -> {
                    // Przy powiększeniu drugie stuknięcie dwoma palcami w czasie oczekiwania = dopasuj.
                    if (prawyDo != 0L) { prawyDo = 0L; dopasuj() } else if (s > 1.0) prawyDo = now + DWA2_MS else klik(2)
                }
                maxPalcow == 1 && tap1 && prawyRaz -> { prawyRaz = false; klik(2) }
                // The tap time is kept only in relative mode, enabling double-tap dragging.
                maxPalcow == 1 && tap1 -> { klik(0); if (!bezposredni) ostStukMs = now }
            }
            on = false; tryb2 = null; multi = false; bezKlik = false
        } else {
            // In three-finger mode, fingers lifting change nothing until all are up.
            if (tryb2 == "trzy") return
            // Dropping from a two-finger scroll to one finger starts momentum, then the remaining
            // finger is re-baselined.
            if (palce.size < 2 && tryb2 == "przewin") rozpedStart()
            val vx = flingVx; val vy = flingVy
            gest2Start()
            if (rozped) { flingVx = vx; flingVy = vy }
        }
    }

    /** Cykliczny krok: chwyt po opóźnieniu, odroczony prawy klik, rozpęd kółka. */
    fun tyk() {
        val now = zegar()
        if (grabUntilMs != 0L && now >= grabUntilMs) {
            // The grab fires only if the touch is still a single, nearly still finger not already
            // dragging, and it vibrates.
            grabUntilMs = 0; if (on && !multi && !przeciag && !trzymaj && !bezposredni && ruch < CHWYT_RUCH && wlaczone) { przeciag = true; przycisk(0, true); drgnij() } }
        if (prawyDo != 0L && now >= prawyDo) { prawyDo = 0L; klik(2) }
        if (rozped) {
            // Steps are capped at 50 ms so a late tick does not jump. Velocity decays with a 320
            // ms time constant, about ×0.37 per 320 ms, and momentum stops below 0.015.
            val ond = rozpedPrev; val dt = min(50.0, (now - ond).toDouble()); rozpedPrev = now
            if (!wlaczone) rozped = false else {
                wheelDx += flingVx * dt; wheelDy += flingVy * dt
                val decay = exp(-dt / ROZPED_MS); flingVx *= decay; flingVy *= decay
                if (hypot(flingVx, flingVy) < 0.015) rozped = false
            }
        }
        // Sends wheel amounts left over from throttling or momentum.
        if (abs(wheelDx) >= 1 || abs(wheelDy) >= 1) kolkoWyslij(false)
    }

    // KRZYWA feeds wzmocnienie, and CHWYT_MS sets the long-press grab delay in dol.
    companion object {
        const val CHWYT_MS = 400L
        const val CHWYT_RUCH = 6.0
        const val DWA2_MS = 350L
        const val DWA_STUK_MS = 300L
        const val MARGINES = 56.0
        const val MARGINES_KLAW = 24.0
        const val PROG2 = 10.0
        const val PROG3 = 40.0
        const val ROZPED_MS = 320.0
        const val SKALA_MAX = 4.0
        const val STUK_MS = 250L
        const val STUK_RUCH = 8.0

        /** Krzywa wzmocnienia kursora: [najmniejsze, największe, prędkość nasycenia]. */
        val KRZYWA = doubleArrayOf(1.2, 2.6, 1.6)
    }
}
