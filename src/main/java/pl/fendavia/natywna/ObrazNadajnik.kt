/*
 * Shows a WebView inside a Presentation on a 1920x1080 virtual display, feeds that display into an
 * H.264 encoder, and sends each encoded frame as UDP datagrams over the given socket. start() must
 * run first. It builds the encoder and its input surface, starts an output-draining thread and a
 * reply-reading thread, and only then creates the display. stop() tears all of it down and closes
 * the socket. Remote cursor, button, scroll, pinch, key and text calls become synthetic touch,
 * hover and key events on the WebView, and the gesture mode in tryb decides which pointer stream
 * is open. A main-thread watchdog raises the bitrate and requests a key frame after the picture
 * goes quiet, and counters guarded by blok are reported and reset by staty().
 */
package pl.fendavia.natywna

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject
import pl.fendavia.lacze.AdresStrony
import pl.fendavia.lacze.ObrazPakiet
import pl.fendavia.lacze.OgranicznikK

/**
 * Przeglądarka w Presentation → VirtualDisplay → koder H.264, nadawana po UDP.
 * tryb gestu: 1=wciśnięty przycisk, 2=przewijanie, 3=szczyp dwoma palcami.
 */
class ObrazNadajnik(
    private val akt: Activity,
    private val g: DatagramSocket,
    private val zeton: ByteArray,
    private val naTytul: (tytul: String, url: String) -> Unit,
) {
    /**
     * Set to the constructor socket by start() and cleared by stop(), so wyslij() does nothing
     * once the transmitter is stopped.
     */
    private var gniazdo: DatagramSocket? = null
    private var koder: MediaCodec? = null
    private var wejscie: Surface? = null
    private var ekran: VirtualDisplay? = null
    private var prez: Presentation? = null
    var web: WebView? = null
        private set
    /**
     * Read by the encoder thread, the reply thread and main-thread runnables; clearing it ends
     * both loops and stops the repeating runnables.
     */
    @Volatile private var dziala = false

    /** Nazwa użytego kodera (diagnostyka). */
    var koderNazwa = "?"
        private set

    /**
     * Per-interval statistics, touched only under blok and zeroed each time staty() reads them.
     */
    private var sKl = 0
    private var sBajty = 0L
    private var sOp = 0L
    private var sOpMax = 0L
    private var sKlucz = 0
    private var sOstre = 0
    private var sOstreKB = 0
    private var sZaDuze = 0
    private val blok = Any()
    /**
     * Last statistics text received from the peer; written by the reply thread.
     */
    @Volatile var statyTv = ""

    /**
     * Cursor position in display pixels, 0..1919 by 0..1079; volatile because the reply thread
     * reads it for its periodic cursor packet.
     */
    @Volatile var kx = 960f
        private set
    @Volatile var ky = 540f
        private set

    /**
     * Uptime of the last encoded frame; doOstrzenia is armed by every non-key frame and ostrzeTrwa
     * is true while the bitrate boost is active.
     */
    @Volatile private var ostatniaKlatka = 0L
    @Volatile private var doOstrzenia = false
    @Volatile private var ostrzeTrwa = false

    private val ui = Handler(Looper.getMainLooper())

    /**
     * Runs every 30 ms on the main thread. Example: a delta frame was seen, no frame has arrived
     * for 500 ms and no boost is running, so the bitrate is raised to 14 Mbit and a key frame is
     * requested.
     */
    private val pilnujOstrosci = object : Runnable {
        override fun run() {
            if (!dziala) return
            val teraz = SystemClock.uptimeMillis()
            if (doOstrzenia && !ostrzeTrwa && teraz - ostatniaKlatka >= OSTRZ_MS) {
                doOstrzenia = false
                ostrzeTrwa = true
                bitrate(MBIT_OSTRO)
                kluczowa()
                // This is a fallback that restores 8 Mbit after 1 s if the encoder loop has not
                // already ended the boost on the key frame.
                ui.postDelayed({
                    if (ostrzeTrwa) {
                        ostrzeTrwa = false
                        bitrate(MBIT)
                    }
                }, 1000)
            }
            ui.postDelayed(this, 30)
        }
    }
    /**
     * A single worker keeps cursor datagrams off the main thread and sends them in the order they
     * were queued.
     */
    private val siec = Executors.newSingleThreadExecutor { r -> Thread(r, "obraz-kursor") }
    /**
     * Consulted through wolno() before a key-frame request from the peer is honoured.
     */
    private val ogrK = OgranicznikK { SystemClock.uptimeMillis() }
    /**
     * Only datagrams from this address are parsed by the reply loop.
     */
    private val cel = g.remoteSocketAddress

    // Ruch kursora powtarzany jeszcze dwa razy na wypadek zgubionego datagramu
    private var powtNr = 0
    /**
     * kursorDo() schedules the first run 40 ms after its own send; the later runs follow 120 ms
     * and then 300 ms apart, so the position goes out again about 40, 160 and 460 ms later.
     */
    private val powtorzKursor = object : Runnable {
        override fun run() {
            if (dziala) {
                kursorWyslij()
                powtNr++
                if (powtNr < 3) ui.postDelayed(this, if (powtNr == 1) 120L else 300L)
            }
        }
    }

    /**
     * genPalca grows every time a gesture ends, so a delayed release can tell that its gesture is
     * already over.
     */
    private var tryb = NIC
    private var genPalca = 0
    private var najazdCzeka = false

    /**
     * Sends the hover that najazdRzadko() deferred; it is skipped if a touch gesture started in
     * the meantime.
     */
    private val najazdPozniej = Runnable {
        najazdCzeka = false
        if (dziala && tryb == NIC) {
            ostNajazd = SystemClock.uptimeMillis()
            najazd()
        }
    }
    /**
     * Posted 120 ms after each przewin() call, so a scroll finger lifts once the scroll calls stop
     * arriving.
     */
    private val koniecPrzewijania = Runnable {
        if (tryb == PRZEWIJ) koniecGestu()
    }

    /**
     * Loaded on first use by tekst().
     */
    private val mapaKlawiszy: KeyCharacterMap by lazy { KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD) }

    /**
     * The order is required: the encoder must be configured before createInputSurface(), the
     * surface must exist before the virtual display, and dziala must be true before the threads
     * start or their loops exit at once.
     */
    @Throws(IOException::class)
    fun start(url: String) {
        gniazdo = g
        val k = MediaCodec.createEncoderByType("video/avc")
        // Stored at once, so stop() releases it also when configure or start throws.
        koder = k
        koderNazwa = k.name
        try {
            // Any exception while configuring the Baseline profile resets the codec to its
            // uninitialized state so it can be configured again without profile and level.
            k.configure(startFormat("video/avc", profile = true), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            Log.w(LOG, "koder nie przyjął profilu Baseline, idę bez profilu: $e")
            k.reset()
            k.configure(startFormat("video/avc", profile = false), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        val wej = k.createInputSurface()
        wejscie = wej
        // Hints the fixed 60 fps source rate on API 30+; a failure here is ignored.
        if (Build.VERSION.SDK_INT >= 30) try { wej.setFrameRate(FPS.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE) } catch (_: Exception) {}
        k.start()
        dziala = true

        Thread({ petlaKodera(k) }, "obraz-koder").start()
        Thread({ petlaZwrotu(g) }, "obraz-zwrot").start()

        val dm = akt.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The size matches the encoder format. The PRESENTATION flag lets the Presentation attach,
        // and OWN_CONTENT_ONLY keeps the display from mirroring other content.
        val v = dm.createVirtualDisplay(
            "bober-przegladarka-tv", 1920, 1080, GESTOSC, wej,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        )
        ekran = v
        val p = Presentation(akt, v.display)
        val w = WebView(p.context)
        zabezpiecz(w)
        p.setContentView(w)
        p.show()
        prez = p
        web = w
        // Nothing is loaded when AdresStrony.ok rejects the URL; otherwise its returned string is
        // loaded.
        AdresStrony.ok(url)?.let { w.loadUrl(it) }
        ui.post(pilnujOstrosci)
        Log.i(LOG, "start koder=$koderNazwa 1920x1080@$FPS $MBIT Mbit ekran=${v.display.displayId}")
    }

    /**
     * When profile is false, the Baseline profile and level 4.2 keys are left out; everything else
     * is the same.
     */
    private fun startFormat(mime: String, profile: Boolean) = MediaFormat.createVideoFormat(mime, 1920, 1080).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, MBIT * 1_000_000)
        setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        // With a 600 s interval, key frames come almost only from kluczowa() requests.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 600) // żadnych planowych
        // Priorytet czasu rzeczywistego
        setInteger(MediaFormat.KEY_PRIORITY, 0)
        setInteger(MediaFormat.KEY_OPERATING_RATE, FPS)
        if (Build.VERSION.SDK_INT >= 30) {
            setInteger(MediaFormat.KEY_LATENCY, 1)
        }
        setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, FPS.toFloat())
        setInteger("vendor.qti-ext-enc-low-latency.enable", 1) // Qualcomm: bez buforowania wyjścia
        if (Build.VERSION.SDK_INT >= 29) {
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
        }
        setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR) // stały bitrate — nie pompuje bitów w ruchliwych scenach
        if (profile) {
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel42)
        }
    }

    /**
     * JavaScript and DOM storage are on; file and content access, popups, geolocation and mixed
     * content are off. The user agent loses "; wv" and "Mobile", and its "(Linux; Android …)" part
     * becomes "(X11; Linux x86_64)".
     */
    private fun zabezpiecz(w: WebView) {
        w.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true
            allowFileAccess = false; allowContentAccess = false
            allowFileAccessFromFileURLs = false; allowUniversalAccessFromFileURLs = false
            setSupportMultipleWindows(false); javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(false); mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true; loadWithOverviewMode = true
            setSupportZoom(true); builtInZoomControls = true; displayZoomControls = false
            // telefoniczny user-agent skłania strony do wersji mobilnej
            userAgentString = userAgentString
                .replace("; wv", "")
                .replace(Regex("Mobile ?"), "")
                .replace(Regex("\\(Linux; Android [^)]*\\)"), "(X11; Linux x86_64)")
        }
        // Returning true cancels a navigation, so any link that AdresStrony.ok rejects is blocked;
        // accepted ones load in this WebView.
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, r: WebResourceRequest): Boolean =
                AdresStrony.ok(r.url.toString()) == null
            // naTytul gets called both when a page finishes and whenever the title changes, with
            // "" for a missing title or URL.
            override fun onPageFinished(view: WebView, url: String) { naTytul(view.title ?: "", url) }
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) = naTytul(title ?: "", view.url ?: "")
            override fun onPermissionRequest(r: PermissionRequest) { r.deny() } // kamera/mikrofon: nie
            // A blank 1x1 bitmap is returned as the default video poster; a file chooser is always
            // declined.
            override fun getDefaultVideoPoster(): Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            override fun onShowFileChooser(v: WebView?, c: ValueCallback<Array<Uri>>?, p: WebChromeClient.FileChooserParams?): Boolean = false
        }
    }

    /**
     * Clearing the flag and callbacks first keeps pending runnables away from released objects.
     * Views and the display go before the encoder whose surface they draw into. Closing the socket
     * near the end makes the blocking receive throw.
     */
    fun stop() {
        dziala = false
        ui.removeCallbacks(pilnujOstrosci)
        ui.removeCallbacks(koniecPrzewijania)
        // Invalidates any pending delayed touch release.
        genPalca++
        tryb = NIC
        ui.removeCallbacks(powtorzKursor)
        ui.removeCallbacks(najazdPozniej)
        try { prez?.dismiss() } catch (_: Exception) {}
        try { web?.stopLoading(); web?.destroy() } catch (_: Exception) {}
        try { ekran?.release() } catch (_: Exception) {}
        try { koder?.signalEndOfInputStream() } catch (_: Exception) {}
        try { koder?.stop() } catch (_: Exception) {}
        try { koder?.release() } catch (_: Exception) {}
        try { wejscie?.release() } catch (_: Exception) {}
        try { g.close() } catch (_: Exception) {} // przerywa blokujące receive
        // Drops cursor sends that are still queued.
        siec.shutdownNow()
        prez = null; web = null; ekran = null; koder = null; wejscie = null; gniazdo = null
    }

    /**
     * Send errors are swallowed, so a failed datagram is simply lost.
     */
    private fun wyslij(b: ByteArray, dl: Int = b.size) {
        val g = gniazdo ?: return
        try { g.send(DatagramPacket(b, dl)) } catch (_: Exception) {}
    }

    /**
     * Pauses the WebView, then 200 ms later resumes it and pauses and replays every playing media
     * element. The identity check skips this if the WebView was replaced or cleared meanwhile.
     */
    fun odnowDzwiek() {
        val w = web ?: return
        try { w.onPause() } catch (_: Exception) {}
        ui.postDelayed({
            if (web !== w) return@postDelayed
            try { w.onResume() } catch (_: Exception) {}
            w.evaluateJavascript("(function(){var n=0;document.querySelectorAll('video,audio').forEach(function(m){if(!m.paused){m.pause();m.play();n++;}});return n;})()") {}
        }, 200)
    }

    /**
     * Forwards an already built audio datagram over the same socket while running.
     */
    fun dzwiek(b: ByteArray, dl: Int) { if (dziala) wyslij(b, dl) }

    /**
     * Besides asking for a sync frame, it invalidates the views so the virtual display draws a
     * fresh frame for the encoder to encode as the key frame.
     */
    fun kluczowa() {
        try { koder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) } catch (_: Exception) {}
        web?.invalidate()
        prez?.window?.decorView?.invalidate()
    }

    /**
     * Converts to bits per second; 8 gives 8_000_000.
     */
    private fun bitrate(mbit: Int) {
        try { koder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, mbit * 1_000_000) }) } catch (_: Exception) {}
    }

    /**
     * Codec-config data is kept and put before every key frame, so the receiver can start decoding
     * at any key frame. Example: 30 config bytes and a 50000-byte frame give roz 50030.
     */
    private fun petlaKodera(k: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var sps = ByteArray(0)
        var klatka = ByteArray(256 * 1024)
        val pakiet = ByteArray(ObrazPakiet.MAX_PAKIET)
        var ziarno = 0L
        while (dziala) {
            // The 100 ms timeout lets the loop recheck dziala. An exception, such as a stopped
            // codec, ends the loop.
            val i = try { k.dequeueOutputBuffer(info, 100_000) } catch (_: Exception) { break }
            // Negative results such as try-again or format-changed are ignored.
            if (i < 0) continue
            try {
                val buf = k.getOutputBuffer(i) ?: continue
                when {
                    info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 -> {
                        sps = ByteArray(info.size); buf.position(info.offset); buf.get(sps)
                    }
                    info.size == 0 -> {}
                    else -> {
                        val kluczowaKl = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        val roz = (if (kluczowaKl) sps.size else 0) + info.size
                        // It grows with 64 KiB of headroom; a 300000-byte frame gives a
                        // 365536-byte buffer.
                        if (klatka.size < roz) klatka = ByteArray(roz + 64 * 1024)
                        var o = 0
                        if (kluczowaKl) { System.arraycopy(sps, 0, klatka, 0, sps.size); o = sps.size }
                        buf.position(info.offset); buf.get(klatka, o, info.size)

                        // Treats presentation timestamps as sharing System.nanoTime's base in
                        // microseconds; samples outside 0..2 s are discarded below.
                        val op = System.nanoTime() / 1000 - info.presentationTimeUs
                        // Splits the frame into datagrams using the 1200-byte scratch buffer. A
                        // result of 0 counts as too large and asks for a key frame on the main
                        // thread; otherwise the frame number wraps at 32 bits, so 0xffffffff + 1
                        // gives 0.
                        if (ObrazPakiet.tnij(ziarno, klatka, roz, kluczowaKl, false, System.currentTimeMillis() and 0xffffffffL, pakiet) {
                                b, dl -> wyslij(b, dl)
                        } == 0) {
                            synchronized(blok) { sZaDuze++ }
                            ui.post { kluczowa() }
                        } else ziarno = (ziarno + 1) and 0xffffffffL
                        // Kluczowa klatka w czasie doostrzania kończy je i przywraca zwykły bitrate
                        val ostrz = kluczowaKl && ostrzeTrwa
                        // The boost ends on its key frame; any delta frame arms the watchdog
                        // again.
                        if (ostrz) { ostrzeTrwa = false; bitrate(MBIT) } else if (!kluczowaKl) doOstrzenia = true
                        ostatniaKlatka = SystemClock.uptimeMillis()
                        synchronized(blok) {
                            sKl++; sBajty += roz; if (kluczowaKl) sKlucz++
                            if (ostrz) { sOstre++; sOstreKB = roz / 1024 }
                            // Pomija niewiarygodne próbki opóźnienia (ujemne lub powyżej 2 s)
                            if (op in 0..2_000_000) { sOp += op; if (op > sOpMax) sOpMax = op }
                        }
                    }
                }
            } finally {
                // Runs on every path, including the continue taken when getOutputBuffer returns
                // null.
                try { k.releaseOutputBuffer(i, false) } catch (_: Exception) {}
            }
        }
    }

    /**
     * The 250 ms timeout keeps the loop checking dziala and sending the hello and cursor once per
     * second even when nothing arrives. If the timeout can't be set, the loop never runs.
     */
    private fun petlaZwrotu(g: DatagramSocket) {
        val odebrane = ByteArray(512)
        val pakiet = DatagramPacket(odebrane, 512)
        val witaj = ObrazPakiet.witaj(zeton)
        // Returns before the loop if setting the timeout fails.
        try { g.soTimeout = 250 } catch (_: Exception) { return }
        var ostWitaj = 0L
        while (dziala) {
            val teraz = SystemClock.uptimeMillis()
            // Co sekundę powitanie i położenie kursora
            if (teraz - ostWitaj >= 1000) {
                wyslij(witaj)
                wyslij(ObrazPakiet.kursor(kx.toInt(), ky.toInt(), true))
                ostWitaj = teraz
            }
            try {
                pakiet.length = 512
                g.receive(pakiet)
                // Datagrams from any other address are ignored.
                if (pakiet.socketAddress == cel) {
                    when (val zwrot = ObrazPakiet.zwrot(odebrane, pakiet.length)) {
                        is ObrazPakiet.Zwrot.Klucz -> if (ogrK.wolno()) ui.post { kluczowa() }
                        is ObrazPakiet.Zwrot.Staty -> statyTv = zwrot.tekst
                        null -> {}
                    }
                }
            } catch (_: SocketTimeoutException) {
            } catch (_: Exception) {
                // After stop() closes the socket, receive throws and the loop exits; while
                // running, the error is ignored and the loop goes on.
                if (!dziala) break
            }
        }
    }

    /**
     * Values cover the span since the previous call; the per-second labels hold only if it is
     * called once a second. Example: 1_000_000 bytes gives 8000 kbit/s, and 300000 µs over 60
     * frames gives an average of 5.0 ms.
     */
    fun staty(): String = synchronized(blok) {
        val s = String.format(
            Locale.ROOT,
            "%d kl/s · %d kbit/s · kluczowe %d · koder śr %.1f max %.1f ms%s%s",
            sKl, sBajty * 8 / 1000, sKlucz,
            if (sKl > 0) sOp / 1000.0 / sKl else 0.0,
            sOpMax / 1000.0,
            if (sOstre > 0) " · doostrzenie $sOstreKB KB" else "",
            if (sZaDuze > 0) " · za duże $sZaDuze" else "",
        )
        sKl = 0; sBajty = 0L; sOp = 0L; sOpMax = 0L; sKlucz = 0; sOstre = 0; sZaDuze = 0
        s
    }

    /**
     * Maps normalized coordinates to pixels and clamps them; 0.5 gives 959.5 and 539.5. It sends
     * the position now and restarts the repeat schedule. With no gesture it hovers, and with the
     * button held it drags; during scroll or pinch only the cursor moves.
     */
    fun kursorDo(xu: Double, yu: Double) {
        kx = (xu * 1919).toFloat().coerceIn(0f, 1919f)
        ky = (yu * 1079).toFloat().coerceIn(0f, 1079f)
        kursorWyslij()
        ui.removeCallbacks(powtorzKursor)
        powtNr = 0
        ui.postDelayed(powtorzKursor, 40)
        when (tryb) {
            NIC -> najazdRzadko()
            CIAG -> palce(MotionEvent.ACTION_MOVE, kx, ky)
        }
    }

    /**
     * The packet is built on the calling thread; after shutdownNow the rejected task is ignored.
     */
    private fun kursorWyslij() {
        val b = ObrazPakiet.kursor(kx.toInt(), ky.toInt(), true)
        try { siec.execute { wyslij(b) } } catch (_: Exception) {}
    }

    // Najazd myszy najwyżej co NAJAZD_MS, ostatni odłożony na później
    private fun najazdRzadko() {
        // Example: last hover at 1000 and now 1030, so one hover is posted for 70 ms later;
        // further calls do nothing while it waits.
        val teraz = SystemClock.uptimeMillis()
        val ost = ostNajazd
        if (teraz - ost >= NAJAZD_MS) {
            ostNajazd = teraz
            najazd()
            return
        }
        if (!najazdCzeka) {
            najazdCzeka = true
            ui.postDelayed(najazdPozniej, NAJAZD_MS - (teraz - ost))
        }
    }

    /**
     * Pointer ids are 0 and 1 with pressure 1. All events of a gesture share dolT as down time, so
     * the WebView sees one continuous touch.
     */
    private fun palce(akcja: Int, x0: Float, y0: Float, x1: Float = 0f, y1: Float = 0f, ile: Int = 1) {
        val w = web ?: return
        val wlasnosci = Array(ile) { i ->
            MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER }
        }
        val wspolrzedne = Array(ile) { i ->
            MotionEvent.PointerCoords().apply {
                x = if (i == 0) x0 else x1
                y = if (i == 0) y0 else y1
                pressure = 1f
                size = 1f
            }
        }
        val e = MotionEvent.obtain(
            dolT, SystemClock.uptimeMillis(), akcja, ile, wlasnosci, wspolrzedne,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        try { w.dispatchTouchEvent(e) } catch (_: Exception) {}
        e.recycle()
    }

    /**
     * Lifts whichever pointers the current mode holds; a pinch lifts the second finger, index 1,
     * before the first.
     */
    private fun koniecGestu() {
        genPalca++
        ui.removeCallbacks(koniecPrzewijania)
        when (tryb) {
            CIAG -> palce(MotionEvent.ACTION_UP, kx, ky)
            PRZEWIJ -> palce(MotionEvent.ACTION_UP, px, py)
            SZCZYP -> {
                palce(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), kx - rozstaw, ky, rozstaw + kx, ky, 2)
                palce(MotionEvent.ACTION_UP, kx - rozstaw, ky)
            }
        }
        tryb = NIC
    }

    /**
     * A mouse hover move at the cursor, sent as a generic motion event so pages get hover effects
     * before a touch.
     */
    private fun najazd() {
        val w = web ?: return
        val wlasnosci = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE })
        val wspolrzedne = arrayOf(MotionEvent.PointerCoords().apply { x = kx; y = ky })
        val teraz = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(
            teraz, teraz, MotionEvent.ACTION_HOVER_MOVE, 1, wlasnosci, wspolrzedne,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
        )
        try { w.dispatchGenericMotionEvent(e) } catch (_: Exception) {}
        e.recycle()
    }

    /**
     * Pressing ends any open gesture, hovers at the cursor, then starts a touch there. Releasing
     * keeps the touch for at least 40 ms: released after 15 ms, the lift is posted 25 ms later and
     * skipped if genPalca has changed.
     */
    fun przycisk(dol: Boolean) {
        if (dol) {
            koniecGestu()
            ui.removeCallbacks(najazdPozniej)
            najazdCzeka = false
            ostNajazd = SystemClock.uptimeMillis()
            najazd()
            dolT = SystemClock.uptimeMillis()
            tryb = CIAG
            palce(MotionEvent.ACTION_DOWN, kx, ky)
            return
        }
        if (tryb == CIAG) {
            // Dotknięcie trwa co najmniej 40 ms
            val zostalo = 40 - (SystemClock.uptimeMillis() - dolT)
            if (zostalo <= 0L) {
                koniecGestu()
                return
            }
            val gen = genPalca
            ui.postDelayed({
                if (gen == genPalca && tryb == CIAG) koniecGestu()
            }, zostalo)
        }
    }

    /**
     * The release is deferred by przycisk(), so the tap still lasts 40 ms.
     */
    fun stuknij() {
        przycisk(true)
        przycisk(false)
    }

    /**
     * Drags a separate finger that starts at the cursor while the cursor itself stays put.
     * Example: kx 500 and two calls with dx -30 put the finger at 440.
     */
    fun przewin(dx: Float, dy: Float) {
        if (web == null) return
        if (tryb != PRZEWIJ) {
            koniecGestu()
            dolT = SystemClock.uptimeMillis()
            tryb = PRZEWIJ
            px = kx
            py = ky
            palce(MotionEvent.ACTION_DOWN, px, py)
        }
        px += dx
        py += dy
        palce(MotionEvent.ACTION_MOVE, px, py)
        ui.removeCallbacks(koniecPrzewijania)
        ui.postDelayed(koniecPrzewijania, 120)
    }

    /**
     * Places two fingers on a horizontal line, symmetric around the cursor, starting 160 px to
     * each side. Each factor scales that half-distance within 24..1400, so 1.5 turns 160 into 240;
     * NaN is ignored.
     */
    fun szczyp(k: Double) {
        if (web == null || k.isNaN()) return
        if (tryb != SZCZYP) {
            koniecGestu()
            dolT = SystemClock.uptimeMillis()
            tryb = SZCZYP
            rozstaw = 160f
            palce(MotionEvent.ACTION_DOWN, kx - rozstaw, ky)
            palce(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), kx - rozstaw, ky, rozstaw + kx, ky, 2)
        }
        rozstaw = (rozstaw * k.toFloat()).coerceIn(24f, 1400f)
        palce(MotionEvent.ACTION_MOVE, kx - rozstaw, ky, rozstaw + kx, ky, 2)
    }

    fun szczypKoniec() {
        if (tryb == SZCZYP) koniecGestu()
    }

    fun pusc() {
        koniecGestu()
    }

    /**
     * Down and up share one timestamp and carry the soft-keyboard flag.
     */
    fun klawisz(kod: Int, meta: Int) {
        val w = web ?: return
        val teraz = SystemClock.uptimeMillis()
        try {
            w.dispatchKeyEvent(KeyEvent(teraz, teraz, KeyEvent.ACTION_DOWN, kod, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD))
            w.dispatchKeyEvent(KeyEvent(teraz, teraz, KeyEvent.ACTION_UP, kod, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD))
        } catch (_: Exception) {}
    }

    /**
     * Single characters that the virtual keyboard map can type become key events; getEvents
     * returns null otherwise. Those characters and surrogate pairs are inserted through JavaScript
     * with JSON quoting.
     */
    fun tekst(t: String) {
        val w = web ?: return
        var i = 0
        while (i < t.length) {
            val dl = if (Character.isHighSurrogate(t[i]) && i + 1 < t.length) 2 else 1
            val znak = t.substring(i, i + dl)
            i += dl
            // Znak bez klawisza na mapie wstawiany przez JS
            val zdarzenia: Array<KeyEvent>? = if (dl == 1) {
                try { mapaKlawiszy.getEvents(znak.toCharArray()) } catch (_: Exception) { null }
            } else null
            if (zdarzenia != null) {
                try { for (e in zdarzenia) w.dispatchKeyEvent(e) } catch (_: Exception) {}
            } else {
                w.evaluateJavascript("document.execCommand('insertText',false," + JSONObject.quote(znak) + ")", null)
            }
        }
    }

    /**
     * Returns false and loads nothing when AdresStrony.ok rejects the URL.
     */
    fun otworz(url: String): Boolean {
        val s = AdresStrony.ok(url) ?: return false
        web?.loadUrl(s)
        return true
    }

    fun wstecz() {
        val w = web
        if (w != null && w.canGoBack()) w.goBack()
    }

    fun dalej() {
        val w = web
        if (w != null && w.canGoForward()) w.goForward()
    }

    fun odswiez() {
        web?.reload()
    }

    /**
     * The JavaScript result arrives on the main thread and is only logged.
     */
    fun jsDoLogu(kod: String) {
        web?.evaluateJavascript(kod) { s -> Log.i(LOG, "js: $s") }
    }

    /**
     * ostNajazd is the last hover time, dolT the down time of the open gesture, rozstaw half the
     * pinch spread, and px and py the scroll finger.
     */
    private var ostNajazd = 0L
    private var dolT = 0L
    private var rozstaw = 0f
    private var px = 0f
    private var py = 0f

    companion object {
        private const val NIC = 0
        private const val CIAG = 1
        private const val PRZEWIJ = 2
        private const val SZCZYP = 3
        const val FPS = 60
        /**
         * Density of the virtual display in dpi; MBIT is the normal rate and MBIT_OSTRO the boost
         * rate.
         */
        const val GESTOSC = 240
        const val MBIT = 8
        const val MBIT_OSTRO = 14
        const val NAJAZD_MS = 100L
        const val OSTRZ_MS = 500L
        const val LOG = "OBRAZ-NAD"

        /**
         * The 4 MiB send buffer absorbs the burst of a large key frame. Connecting lets sends omit
         * the address and limits receives to that peer.
         */
        @Throws(SocketException::class)
        fun gniazdo(cel: InetSocketAddress): DatagramSocket =
            DatagramSocket().apply { sendBufferSize = 4 * 1024 * 1024; connect(cel) }
    }
}
