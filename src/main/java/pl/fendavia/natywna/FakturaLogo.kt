/*
 * Turns pointer movement over the beaver logo into vibration. ruch maps each screen point into the
 * 640x662 drawing placed in ramka, tests it against masks sampled every PROBKA pixels or reads a
 * distance map, and then picks ticks, a click or a sustained buzz according to the chosen version.
 * The masks load once on a daemon thread the first time ruch finds maskaB empty, and movement is
 * ignored until then. klatka must run every frame to stop or refresh the buzz, and koniec resets
 * all per-gesture state.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Wyczuwanie loga bobra wibracjami przy ruchu kursora nad rysunkiem.
 *   • wersja "1" (lub brak sterowania amplitudą) → tyknięcia na znaku i klik na krawędzi
 *   • wersja "2" → ciągłe brzęczenie, gdy kursor jest na (pogrubionym) znaku
 *   • pozostałe  → brzęczenie tym silniejsze, im bliżej znaku
 */
object FakturaLogo {

    // Wymiary rysunku: 640x662.
    private const val CO_DP = 9f          // co tyle drogi kursora dostajemy tyknięcie
    // Maski są próbkowane co PROBKA px rysunku.
    private const val PROBKA = 4
    private const val SW = 640f
    private const val SH = 662f

    private const val SILA3_MIN = 3     // poniżej tej siły nie brzęczymy
    private var zjazdT = 0L
    /**
     * MW and MH are the drawing size divided by PROBKA (640/4 = 160, 662/4 ≈ 166).
     */
    private const val MW = 160       // szerokość maski
    private const val MH = 166       // wysokość maski
    /**
     * PW = MW + 2*ZASIEG = 160 + 56 = 216 and PH = 166 + 56 = 222, so distance stays defined up to
     * ZASIEG cells outside the mask.
     */
    private const val PW = 216       // szerokość mapy odległości (maska + ZASIEG z każdej strony)
    private const val PH = 222       // wysokość mapy odległości
    private const val GRUBO = 6         // promień pogrubienia maski

    /**
     * ruch treats a non-null maskaB as the ready signal, so wczytaj writes it last, after the
     * thickened masks and distance maps.
     */
    @Volatile private var maskaB: BooleanArray? = null
    @Volatile private var maskaN: BooleanArray? = null
    @Volatile private var maskaBG: BooleanArray? = null
    @Volatile private var maskaNG: BooleanArray? = null
    @Volatile private var odlB: FloatArray? = null
    @Volatile private var odlN: FloatArray? = null
    @Volatile private var wczytuje = false
    @Volatile var ramka: Rect? = null     // prostokąt rysunku na ekranie
    @Volatile var padRog: Offset = Offset.Zero  // przesunięcie dodawane do położenia kursora
    @Volatile var aktywne: Boolean = false // czy czucie loga jest włączone
    @Volatile var wych = 0f        // 0..1; od 0.5 bobra pomijamy
    // Przesuwa napis w masce (patrz przesuniecieNapisu).
    @Volatile var otw = 0f

    private const val ZASIEG = 28      // zasięg mapy odległości (w próbkach)
    private const val TYK_MS = 16L
    private const val KROK_MS = 25L
    private const val PRZERWA_MS = 150L
    private const val CISZA_MS = 200L

    /**
     * The value is parsed from Opcje.fakturaSila and clamped to 3..60; a non-number gives 12, and
     * SILA3 reads the same value.
     */
    private val SILA2: Int
        get() = Opcje.fakturaSila.toIntOrNull()?.coerceIn(3, 60) ?: 12

    private val SILA3: Int
        get() = SILA2

    /**
     * Returns "wyl" whenever vibration is off globally, which makes ruch call koniec.
     */
    private fun wersja(): String = if (!Opcje.wibracja) "wyl" else Opcje.fakturaLogo

    // Czy wibrator pozwala sterować amplitudą.
    private val umieSile: Boolean by lazy {
        // Computed once, on first use.
        val v = wibrator()
        v != null && v.hasAmplitudeControl()
    }

    /**
     * Returns null when the service is missing, reports no vibrator or throws, so callers simply
     * skip vibrating.
     */
    private fun wibrator(): android.os.Vibrator? =
        try { (Sterowanie.kontekst().getSystemService(Context.VIBRATOR_SERVICE)
            as? android.os.Vibrator)?.takeIf { it.hasVibrator() } } catch (_: Exception) { null }

    // Krótkie tyknięcie przy przesuwaniu po znaku.
    private val drobny by lazy {
        val v = wibrator()
        val prym = android.os.VibrationEffect.Composition.PRIMITIVE_TICK
        // Picks the softest effect available: LOW_TICK on API 31+, then the TICK primitive on 30+,
        // then a 5 ms one-shot at amplitude 130, then predefined EFFECT_TICK on 29+, and otherwise
        // a 3 ms default-amplitude pulse.
        if (Build.VERSION.SDK_INT >= 31 &&
            v != null && v.areAllPrimitivesSupported(android.os.VibrationEffect.Composition.PRIMITIVE_LOW_TICK))
            android.os.VibrationEffect.startComposition()
                .addPrimitive(android.os.VibrationEffect.Composition.PRIMITIVE_LOW_TICK, 0.7f).compose()
        else if (Build.VERSION.SDK_INT >= 30 &&
            v != null && v.areAllPrimitivesSupported(prym))
            android.os.VibrationEffect.startComposition()
                .addPrimitive(prym, 0.45f)
                .compose()
        else if (umieSile) android.os.VibrationEffect.createOneShot(5, 130)
        else if (Build.VERSION.SDK_INT >= 29)
            android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_TICK)
        else android.os.VibrationEffect.createOneShot(3, android.os.VibrationEffect.DEFAULT_AMPLITUDE)
    }
    // Mocniejszy klik przy przekroczeniu krawędzi znaku.
    private val brzeg by lazy {
        val v = wibrator()
        val prym = android.os.VibrationEffect.Composition.PRIMITIVE_CLICK
        // Uses the same fallback order with CLICK, a stronger 8 ms one-shot at amplitude 220, or a
        // 6 ms pulse.
        if (Build.VERSION.SDK_INT >= 30 &&
            v != null && v.areAllPrimitivesSupported(prym))
            android.os.VibrationEffect.startComposition()
                .addPrimitive(prym, 0.3f)
                .compose()
        else if (umieSile) android.os.VibrationEffect.createOneShot(8, 220)
        else if (Build.VERSION.SDK_INT >= 29)
            android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_CLICK)
        else android.os.VibrationEffect.createOneShot(6, android.os.VibrationEffect.DEFAULT_AMPLITUDE)
    }

    private fun graj(e: android.os.VibrationEffect) {
        try {
            wibrator()?.let { v ->
                if (Build.VERSION.SDK_INT >= 33)
                    v.vibrate(e, android.os.VibrationAttributes.createForUsage(
                        android.os.VibrationAttributes.USAGE_TOUCH))
                else
                    v.vibrate(e, android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
            }
        } catch (_: Exception) {}
    }

    // Ciągłe brzęczenie: narastanie krokami po 10 ms do celu, potem 8 s trzymania
    // (odświeżane w klatka()).
    private var brzeczy = false
    private var sila = 0            // ostatnia ustawiona amplituda
    private var brzeczOd = 0L

    /**
     * Starts from the current amplitude if already buzzing, else from 0, adds przejscieMs/10 steps
     * of 10 ms that ramp linearly toward cel, then holds cel for 8 s. Example: 0 to 12 over 60 ms
     * gives 6 steps of 12*i/7, that is 1,3,5,6,8,10, and then 12.
     */
    private fun brzecz(cel: Int, przejscieMs: Long) {
        val od = if (brzeczy) sila else 0
        val kroki = (przejscieMs / 10).toInt().coerceAtLeast(0)
        val czasy = ArrayList<Long>()
        val ampl = ArrayList<Int>()
        for (i in 1..kroki) {
            czasy += 10L
            ampl += od + (cel - od) * i / (kroki + 1)
        }
        czasy += 8000L; ampl += cel     // trzymanie celu
        val eff = android.os.VibrationEffect.createWaveform(
            czasy.toLongArray(), ampl.toIntArray(), -1)
        graj(eff)
        brzeczy = true
        sila = cel
        // klatka re-issues the waveform 6 s after this time, before the 8 s hold ends, and ruch
        // uses it to space amplitude changes by KROK_MS.
        brzeczOd = android.os.SystemClock.uptimeMillis()
    }

    private fun brzeczStop() {
        if (!brzeczy) return
        brzeczy = false
        // Cancels the running waveform before playing the fade, so the two do not overlap.
        try { wibrator()?.cancel() } catch (_: Exception) {}
        val s = sila
        sila = 0
        // Krótkie wygaszenie do zera (5 × 10 ms).
        if (s >= 3) {
            // For s=12 the fade amplitudes are 9,7,4,2,0.
            val czasy = LongArray(5) { 10L }
            val ampl = IntArray(5) { (4 - it) * s / 5 }
            graj(android.os.VibrationEffect.createWaveform(czasy, ampl, -1))
        }
    }

    // Wczytuje maski bobra i napisu w tle: zwykłe, pogrubione o GRUBO i mapy odległości.
    private fun wczytaj() {
        // wczytuje is only ever set to true, so the loader thread starts at most once.
        if (wczytuje) return
        wczytuje = true
        Thread {
            try {
                val zasoby = Sterowanie.kontekst().resources
                val surowaB = maska(zasoby, R.drawable.pad_bobr_samob)
                val surowaN = maska(zasoby, R.drawable.pad_bobr_napis)
                maskaBG = grubiej(surowaB)
                maskaNG = grubiej(surowaN)
                // Distance maps come from the raw masks, not the thickened ones, so distance 0
                // means the actual drawing.
                odlB = odleglosci(surowaB); odlN = odleglosci(surowaN)
                maskaN = surowaN; maskaB = surowaB
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "faktura-logo" }.start()
    }

    private fun maska(zs: Resources, id: Int): BooleanArray? {
        val bmp = BitmapFactory.decodeResource(
            zs, id, BitmapFactory.Options().apply { inSampleSize = PROBKA }) ?: return null
        val m = BooleanArray(MW * MH)
        for (y in 0 until minOf(MH, bmp.height))
            for (x in 0 until minOf(MW, bmp.width)) m[y * MW + x] = (bmp.getPixel(x, y) ushr 24) > 90
        bmp.recycle()
        return m
    }

    private fun grubiej(m: BooleanArray?): BooleanArray? {
        m ?: return null
        val g = BooleanArray(MW * MH)
        for (y in 0 until MH) for (x in 0 until MW) {
            if (!m[y * MW + x]) continue
            // Stamps a disc of radius GRUBO (6 cells, about 24 drawing px) around every set cell,
            // so the grubo test in naZnaku tolerates a cursor slightly off the mark.
            for (dy in -GRUBO..GRUBO) for (dx in -GRUBO..GRUBO) {
                if (dx * dx + dy * dy > GRUBO * GRUBO) continue   // okrąg, nie kwadrat
                val nx = x + dx; val ny = y + dy
                if (nx in 0 until MW && ny in 0 until MH) g[ny * MW + nx] = true
            }
        }
        return g
    }

    // Przybliżona odległość od znaku (dwa przebiegi, ukosy 1.4142),
    // z marginesem ZASIEG wokół maski.
    private fun odleglosci(m: BooleanArray?): FloatArray? {
        m ?: return null
        // Cells start at 1e6, and mark cells are placed offset by ZASIEG into the padded grid. The
        // forward pass takes from left and upper neighbours and the backward pass from right and
        // lower ones, giving chamfer distances in mask cells with cost 1 straight and 1.4142
        // diagonally.
        val D = FloatArray(PW * PH) { 1e6f }
        for (y in 0 until MH) for (x in 0 until MW)
            if (m[y * MW + x]) D[(y + ZASIEG) * PW + x + ZASIEG] = 0f
        // do przodu
        for (y in 0 until PH) for (x in 0 until PW) {
            val i = y * PW + x
            var v = D[i]
            if (x > 0) v = minOf(v, D[i - 1] + 1f)
            if (y > 0) {
                val u = i - PW
                v = minOf(v, D[u] + 1f)
                if (x > 0) v = minOf(v, D[u - 1] + 1.4142f)
                if (x < PW - 1) v = minOf(v, D[u + 1] + 1.4142f)
            }
            D[i] = v
        }
        // do tyłu
        for (y in PH - 1 downTo 0) for (x in PW - 1 downTo 0) {
            val i = y * PW + x
            var v = D[i]
            if (x < PW - 1) v = minOf(v, D[i + 1] + 1f)
            if (y < PH - 1) {
                val u = i + PW
                v = minOf(v, D[u] + 1f)
                if (x < PW - 1) v = minOf(v, D[u + 1] + 1.4142f)
                if (x > 0) v = minOf(v, D[u - 1] + 1.4142f)
            }
            D[i] = v
        }
        return D
    }

    // Przelicza punkt ekranu na współrzędne rysunku (SW x SH) wpisanego w ramkę.
    private fun wRysunku(px: Float, py: Float): Pair<Float, Float>? {
        val r = ramka ?: return null
        // Fits the drawing inside ramka keeping its aspect ratio and centres it. Example: a
        // 320x662 ramka gives skala = min(0.5, 1) = 0.5, and the 320x331 drawing starts 165.5 px
        // below the top.
        val skala = minOf((r.right - r.left) / SW, (r.bottom - r.top) / SH)
        // A zero-size or inverted ramka yields no mapping, so the point counts as off the mark.
        if (skala <= 0f) return null
        val ox = r.left + (r.right - r.left - SW * skala) / 2f
        val oy = r.top + (r.bottom - r.top - SH * skala) / 2f
        return Pair((px + padRog.x - ox) / skala, (py + padRog.y - oy) / skala)
    }

    private fun naZnaku(px: Float, py: Float, grubo: Boolean): Boolean {
        val (x, y) = wRysunku(px, py) ?: return false
        val mb = (if (grubo) maskaBG else maskaB) ?: return false
        val mn = if (grubo) maskaNG else maskaN
        // The beaver counts only while wych is below 0.5, while the caption is always tested after
        // shifting y by przesuniecieNapisu.
        if (wych < 0.5f && pole(mb, x, y)) return true
        val dy = y + przesuniecieNapisu()
        return mn != null && pole(mn, x, dy)
    }

    /**
     * otw = 1 shifts the caption lookup by 282.5 drawing px.
     */
    private fun przesuniecieNapisu() = otw * 282.5f

    private fun pole(m: BooleanArray, x: Float, y: Float): Boolean {
        // floorDiv keeps negative coordinates negative, so points at least 1 px left of or above
        // the drawing fall outside the mask rather than into cell 0.
        val mx = Math.floorDiv(x.toInt(), PROBKA)
        val my = Math.floorDiv(y.toInt(), PROBKA)
        return mx in 0 until MW && my in 0 until MH && m[my * MW + mx]
    }

    private fun odZnaku(px: Float, py: Float): Float {
        // A missing ramka or unloaded maps count as ZASIEG, the farthest distance, which ruch
        // turns into zero strength.
        val (x, y) = wRysunku(px, py) ?: return ZASIEG.toFloat()
        val dn = odl(odlN, x, y + przesuniecieNapisu())
        return if (wych < 0.5f) minOf(dn, odl(odlB, x, y)) else dn
    }

    private fun odl(d: FloatArray?, x: Float, y: Float): Float {
        d ?: return ZASIEG.toFloat()
        val mx = Math.floorDiv(x.toInt(), PROBKA) + ZASIEG
        val my = Math.floorDiv(y.toInt(), PROBKA) + ZASIEG
        // Points beyond the padded grid also return ZASIEG.
        return if (mx in 0 until PW && my in 0 until PH) d[my * PW + mx] else ZASIEG.toFloat()
    }

    private var ostX = Float.NaN
    private var ostY = Float.NaN
    private var ostTyk = 0L
    private var droga = 0f
    private var ostRuch = 0L
    private var na = false

    /** Ruch kursora: px, py – położenie na ekranie, g – dzielnik drogi, t – czas (ms). */
    fun ruch(px: Float, py: Float, g: Float, t: Long) {
        val w = wersja()
        if (w == "wyl" || !aktywne) { koniec(); return }
        if (maskaB == null) { wczytaj(); return }
        // dr is the travelled distance divided by g; the first sample after koniec gives 0.
        val dr = if (ostX.isNaN()) 0f else Math.hypot((px - ostX).toDouble(), (py - ostY).toDouble()).toFloat() / g
        ostX = px; ostY = py
        if (dr > 0f) ostRuch = t
        // Version 1, or any device without amplitude control, uses the raw mask. Crossing its edge
        // either way plays brzeg, and moving along the mark plays drobny once CO_DP of scaled
        // travel and TYK_MS have both passed.
        if (w == "1" || !umieSile) {
            val z = naZnaku(px, py, grubo = false)
            val przen = z != na
            na = z
            if (przen) { graj(brzeg); ostTyk = t; droga = 0f }
            else if (z) { droga += dr
                if (droga >= CO_DP && t - ostTyk >= TYK_MS) { graj(drobny); ostTyk = t; droga = 0f } }
        } else if (w == "2") {
            // Brzęczenie na pogrubionym znaku; po zjeździe gaśnie w klatka() po PRZERWA_MS.
            val z = naZnaku(px, py, grubo = true)
            // Version 2 uses the thickened masks. Leaving the mark only records zjazdT, so klatka
            // stops the buzz after PRZERWA_MS unless the cursor returns first.
            if      (z && !na) { if (!brzeczy) brzecz(SILA2, 60) }     // wejście na znak
            else if (!z && na) { zjazdT = t }                            // zjazd ze znaku
            else if (z && !brzeczy && dr > 0f) { brzecz(SILA2, 60) }    // ruch po znaku bez brzęczenia
            na = z
        } else {
            // Siła rośnie płynnie (smoothstep) wraz z bliskością znaku.
            val odl = odZnaku(px, py)
            // Distance ZASIEG or more gives t0 = 0 and distance 0 gives 1, then smoothstep scales
            // SILA3. With SILA3 = 12, distance 14 gives t0 = 0.5 and docel 6. Distance 22 gives t0
            // ≈ 0.214, smoothstep ≈ 0.118 and docel 1, which is below SILA3_MIN, so buzzing stops.
            val t0 = (1f - odl / ZASIEG).coerceIn(0f, 1f)
            val docel = Math.round(SILA3 * (t0 * t0 * (3f - 2f * t0))).toInt()
            val na2 = docel >= SILA3_MIN
            if (!na2) { na = false; brzeczStop(); return }
            na = true
            // Standing still keeps the current buzz. New amplitudes are sent only while moving,
            // skipping changes under 2 or sent within KROK_MS of the last one.
            if (dr <= 0f) return
            if (!brzeczy) brzecz(docel, 40)
            else if (Math.abs(docel - sila) >= 2 &&
                t - brzeczOd >= KROK_MS) brzecz(docel, 20)
        }
    }

    /** Co klatkę: wygasza brzęczenie po zjeździe lub bez ruchu i odświeża długie brzęczenie. */
    fun klatka() {
        // Stops the buzz when version 2 has been off the mark longer than PRZERWA_MS or no
        // movement came for CISZA_MS; otherwise it re-sends the current amplitude after 6 s so the
        // 8 s hold does not run out.
        if (!brzeczy) return
        val t = android.os.SystemClock.uptimeMillis()
        if (Opcje.fakturaLogo == "2" && !na && t - zjazdT > PRZERWA_MS) { brzeczStop(); return }
        if (t - ostRuch > CISZA_MS) { brzeczStop(); return }
        if (t - brzeczOd > 6000L) brzecz(sila, 0)
    }

    /**
     * Resetting ostX to NaN makes the next ruch start with zero distance.
     */
    fun koniec() { brzeczStop(); na = false; droga = 0f; ostX = Float.NaN; ostY = Float.NaN }
}
