/*
 * Decodes an H.264 desktop stream with an asynchronous MediaCodec and paces both its input and its
 * output to a computed schedule. podajKino works out when each frame should be submitted and
 * either calls podaj at once or posts it to a dedicated urgent-display HandlerThread. podaj starts
 * or restarts the codec on key frames and queues the frame, and pompuj pairs queued frames with
 * free input buffers. Codec callbacks run on the same thread, and output is released at times
 * aligned to display refreshes sampled from Choreographer. The lock zamek guards the codec and
 * both queues, and stop must be the last call.
 */
package pl.fendavia.natywna

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import pl.fendavia.lacze.KlatkaPulpitu
import pl.fendavia.lacze.PulpitH264
import pl.fendavia.lacze.RytmEkranu
import pl.fendavia.lacze.RytmKlatek
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max

/**
 * Dekoder H.264 pulpitu: podaje klatki do MediaCodec o wyliczonej chwili
 * i oddaje je na ekran w rytmie odświeżania.
 */
internal class Dekoder(
    private val surface: Surface?,
    private val rozmiar: (szerokosc: Int, wysokosc: Int) -> Unit,
    private val pokazana: () -> Unit,
    private val pomiar: ((Image) -> Unit)?,
    private val hz: () -> Float = { 0f },
) {
    // Counters and status strings are written on the decoder thread and read elsewhere, hence
    // volatile.
    @Volatile var podanych = 0; private set
    @Volatile var wyszlo = 0; private set
    @Volatile var kluczowych = 0; private set
    @Volatile var startow = 0; private set
    @Volatile var nazwa = "-"; private set
    @Volatile var blad = ""; private set
    @Volatile var wymiar = "-"; private set

    // Codec callbacks and delayed submissions both run on this looper, so they never overlap each
    // other.
    private val watek = HandlerThread("pulpit-dek", Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }
    private val handler = Handler(watek.looper)
    // Guards codec, csdTeraz, klatki, wejscia and ostPts; podaj, the input callback and stop all
    // take it.
    private val zamek = Any()
    private var codec: MediaCodec? = null
    @Volatile private var koniec = false
    private var csdTeraz: ByteArray? = null
    // Frames waiting for an input buffer, each paired with its PTS in microseconds.
    private val klatki = ArrayDeque<Pair<KlatkaPulpitu, Long>>()
    // Free input buffer indices, valid only for the current codec.
    private val wejscia = ArrayDeque<Int>()

    private val rytm = RytmKlatek()
    private val ekran = RytmEkranu()
    var niskieOpoznienie = false
        private set

    // przesunięcie zegara ściennego (ms) względem System.nanoTime(), w ns
    @Volatile private var zegarNs = System.nanoTime() - System.currentTimeMillis() * 1_000_000
    // Number of posted submissions still pending; while it is nonzero, new frames are posted too,
    // so they cannot overtake earlier ones.
    private val czekaja = java.util.concurrent.atomic.AtomicInteger()

    fun podajKino(k: KlatkaPulpitu, zapas: Long) {
        val teraz = SystemClock.uptimeMillis()
        zapisz(zapas, teraz)
        // With a positive zapas, the scheduled moment is a wall-clock time in ms; this local
        // shadows the naCzas counter field.
        val naCzas = if (zapas > 0) rytm.naKiedy(k.czas, k.odebrano, zapas) else 0.0
        // Submission time in uptime ms, 60 ms before the target. Example: target 10_000_100, wall
        // clock 10_000_000, teraz 5000 gives 5040. The max keeps naKiedy from ever moving back.
        naKiedy = max(naKiedy, if (zapas > 0) (naCzas - System.currentTimeMillis()).toLong() + teraz - PODAJ_PRZED_MS else teraz)
        // co sekundę: odświeżenie przesunięcia zegara i rytmu ekranu z Choreographera
        if (zapas > 0 && teraz - syncOd > 1000) {
            syncOd = teraz
            val nowy = System.nanoTime() - System.currentTimeMillis() * 1_000_000
            // Only a drift above 20 ms replaces the offset, so small jitter does not shift output
            // times.
            if (abs(nowy - zegarNs) > 20_000_000L) zegarNs = nowy
            glowny.post {
                // The frame time is a vsync timestamp in the System.nanoTime base, which is the
                // base used for render times.
                android.view.Choreographer.getInstance().postFrameCallback { ns ->
                    syncNs = ns
                    val r = hz()
                    // For example, 60 Hz gives 16_666_666 ns. Rates of 20 Hz or below give 0,
                    // which turns off alignment in the output callback.
                    okresNs = if (r > 20f) (1_000_000_000.0 / r).toLong() else 0L
                }
            }
        }
        // Wall-clock ms converted to µs and used as PTS; it is 0 when zapas is 0, so pompuj falls
        // back to the receive time.
        val paTeraz = (naCzas * 1000).toLong()
        // postAtTime uses the uptimeMillis base, matching naKiedy.
        if (naKiedy <= teraz && czekaja.get() == 0) podaj(k, paTeraz) else {
            czekaja.incrementAndGet()
            handler.postAtTime({ podaj(k, paTeraz); czekaja.decrementAndGet() }, naKiedy)
        }
    }

    private var naKiedy = 0L
    // Counts outputs released with a scheduled time.
    private var naCzas = 0
    @Volatile private var syncNs = 0L
    private var syncOd = 0L
    private val glowny = android.os.Handler(android.os.Looper.getMainLooper())
    @Volatile private var okresNs = 0L

    /** log tylko przy zmianie zapasu (albo co 10 s) */
    private fun zapisz(zapas: Long, teraz: Long) {
        // Logs on a change of zapas, or every 10 s while zapas is positive. ostZapas starts at -1,
        // so the first call always logs.
        if (zapas == ostZapas && (zapas == 0L || teraz - logOd < 10_000)) return
        Log.i(
            "PilotPulpit",
            "zapas $zapas ms: klatek ${wyszlo - logWyszlo}, na czas ${naCzas - logNaCzas}, " +
                "ekran ${if (okresNs > 0) 1_000_000_000 / okresNs else 0} Hz"
        )
        ostZapas = zapas; logOd = teraz; logWyszlo = wyszlo; logNaCzas = naCzas
    }
    private var ostZapas = -1L; private var logOd = 0L; private var logWyszlo = 0; private var logNaCzas = 0

    // Runs on the caller's thread or on the decoder thread. It always runs under zamek, so the
    // codec cannot be released mid-call.
    private fun podaj(k: KlatkaPulpitu, pts: Long) = synchronized(zamek) {
        if (koniec) return@synchronized
        podanych++
        if (k.idr) kluczowych++
        if (codec != null && k.idr) {
            // nowe SPS/PPS: dekoder od nowa
            val csd = PulpitH264.spsPps(k.dane)?.let { it.first + it.second }
            // An identical SPS/PPS keeps the running codec. Only a changed one releases it, and
            // the code below restarts it with this frame.
            if (csd != null && !csd.contentEquals(csdTeraz)) {
                Log.i("PilotPulpit", "nowy SPS/PPS: dekoder od nowa")
                zwolnij()
            }
        }
        if (codec == null) {
            // With no codec, frames before the first key frame cannot be decoded and are only
            // counted.
            if (!k.idr) { bezKluczowej++; return@synchronized }
            if (!uruchom(k)) {
                if (blad.isEmpty()) blad = "brak SPS/PPS"
                return@synchronized
            }
        }
        klatki.addLast(k to pts)
        pompuj()
    }

    @Volatile var bezKluczowej = 0
        private set

    private fun uruchom(k: KlatkaPulpitu): Boolean {
        val sp = PulpitH264.spsPps(k.dane) ?: return false
        csdTeraz = sp.first + sp.second
        // The size here is nominal; the real size arrives in onOutputFormatChanged.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sp.first))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(sp.second))
        // 4 shl 20 is 4,194,304 bytes per input buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 shl 20)
        // Priority 0 requests realtime operation.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0)
        if (Build.VERSION.SDK_INT >= 30)
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        // format YUV420Flexible tylko wtedy, gdy klatki są mierzone
        if (pomiar != null) format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        )
        var utworzony: MediaCodec? = null
        return try {
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            utworzony = c
            niskieOpoznienie = Build.VERSION.SDK_INT >= 30 &&
                c.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
            c.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) =
                    synchronized(zamek) {
                        // Callbacks from a codec already released by zwolnij are ignored.
                        if (koniec || codec != this@Dekoder.codec) return@synchronized
                        wejscia.addLast(index)
                        pompuj()
                    }

                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    // Runs without zamek; the codec is compared only to drop stale buffers.
                    if (koniec || codec != this@Dekoder.codec) return
                    try {
                        if (pomiar != null) {
                            // In measuring mode frames are read as images and never rendered.
                            codec.getOutputImage(index)?.let { pomiar.invoke(it); it.close() }
                            codec.releaseOutputBuffer(index, false)
                        } else {
                            // chwila pokazania klatki w zegarze System.nanoTime()
                            val cel = info.presentationTimeUs * 1000 + zegarNs
                            val zostalo = cel - System.nanoTime()
                            // Only targets 2 ms to 500 ms ahead get a scheduled render time. Late
                            // or far-off frames are rendered immediately.
                            if (zostalo in 2_000_000..500_000_000) {
                                naCzas++
                                // oddanie z czasem dopasowanym do rytmu ekranu
                                codec.releaseOutputBuffer(index, ekran.oddaj(cel, syncNs, if (syncNs != 0L) okresNs else 0L))
                            } else
                                codec.releaseOutputBuffer(index, true)
                        }
                        wyszlo++
                        pokazana()
                    } catch (e: Exception) {
                        blad = "wyjście: ${e.javaClass.simpleName}"
                    }
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    blad = "błąd ${e.errorCode}${if (e.isRecoverable) " (do naprawy)" else if (e.isTransient) " (chwilowy)" else ""}"
                    Log.w("PilotPulpit", "dekoder: ${e.diagnosticInfo}")
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    // Crop bounds are inclusive: left 0 and right 1919 give a width of 1920.
                    val w = if (format.containsKey("crop-right")) format.getInteger("crop-right") -
                        format.getInteger("crop-left") + 1 else format.getInteger(MediaFormat.KEY_WIDTH)
                    val h = if (format.containsKey("crop-bottom")) format.getInteger("crop-bottom") -
                        format.getInteger("crop-top") + 1 else format.getInteger(MediaFormat.KEY_HEIGHT)
                    wymiar = "${w}x$h"; rozmiar(w, h)
                }
            }, handler)
            // The callback was set with handler, so every callback above runs on watek.
            c.configure(format, surface, null, 0)
            c.start()
            codec = c; nazwa = c.name; startow++
            Log.i("PilotPulpit", "dekoder ${c.name}, niskie opóźnienie: $niskieOpoznienie")
            true
        } catch (e: Exception) {
            blad = "start: ${e.javaClass.simpleName} ${e.message?.take(60) ?: ""}"
            if (utworzony !== codec) runCatching { utworzony?.release() }
            Log.w("PilotPulpit", "dekoder nie ruszył: $e")
            false
        }
    }

    private fun pompuj() {
        val c = codec ?: return
        // za dużo czekających klatek: odrzucamy wszystko przed ostatnią kluczową
        if (klatki.size > 6) {
            var ostatniKluczowa = -1
            val it = klatki.listIterator(klatki.size)
            while (it.hasPrevious()) if (it.previous().first.idr) {
                ostatniKluczowa = it.nextIndex(); break
            }
            if (ostatniKluczowa > 0) repeat(ostatniKluczowa) { klatki.removeFirst() }
        }
        while (klatki.isNotEmpty() && wejscia.isNotEmpty()) {
            val (k, paPodane) = klatki.removeFirst()
            // PTS musi ściśle rosnąć; bez czasu bierzemy chwilę odebrania
            ostPts = maxOf(ostPts + 1, paPodane.takeIf { it > 0 } ?: k.odebrano * 1000)
            val index = wejscia.removeFirst()
            try {
                val bufor = c.getInputBuffer(index) ?: continue
                bufor.clear()
                // klatka większa niż bufor: oddajemy pusty bufor zamiast uciętych danych
                if (k.dane.size > bufor.capacity()) {
                    // The empty buffer still returns the index to the codec, so the input slot is
                    // not lost.
                    c.queueInputBuffer(index, 0, 0, ostPts, 0)
                    continue
                }
                bufor.put(k.dane)
                c.queueInputBuffer(index, 0, k.dane.size, ostPts, if (k.idr) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            } catch (e: Exception) {
                blad = "wejście: ${e.javaClass.simpleName}"
                // Stops pumping; the remaining frames wait for the next input callback.
                return
            }
        }
    }
    // Not reset by zwolnij, so PTS keeps rising across codec restarts.
    private var ostPts = 0L

    private fun zwolnij() {
        // Clearing codec first makes the old codec's callbacks fail their identity check. Queued
        // indices belong to that codec, so they are dropped with it.
        val c = codec; codec = null; csdTeraz = null
        klatki.clear(); wejscia.clear()
        runCatching { c?.stop() }; runCatching { c?.release() }
    }

    fun stop() {
        // Once koniec is set, pending posted submissions and late callbacks return without work.
        synchronized(zamek) { koniec = true; zwolnij() }
        watek.quitSafely()
    }
    // How early, in ms, a frame is fed before its scheduled moment.
    private companion object { const val PODAJ_PRZED_MS = 60L }
}
