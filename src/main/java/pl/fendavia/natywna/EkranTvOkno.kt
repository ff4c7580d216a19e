/*
 * Shows a video stream from a computer full screen on a secondary display, fitted to the picture's
 * proportions, with a status caption on top. onCreate builds the views, registers a
 * display-removal listener, holds a Wi-Fi lock and starts a daemon thread running petla. That
 * thread waits for a valid surface, a target address and a stored or freshly paired key, then runs
 * one TvKompObraz per connection. The player reports back through the Ekran callbacks, which set
 * volatile flags and wake the loop, and the loop then picks a message and a delay before retrying.
 * All waiting and waking goes through the zamek monitor, which also guards odtwarzacz, and
 * EkranTv.okno holds only one window at a time.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import pl.fendavia.lacze.EkranTvDane

class EkranTvOkno : Activity(), SurfaceHolder.Callback, TvKompObraz.Ekran {

    /**
     * Main-thread handler that carries caption updates, finish() and size changes from other
     * threads, and delivers display events.
     */
    private val glowny = Handler(Looper.getMainLooper())

    /**
     * Id of the display this window is on; ekranId returns 0 when it cannot be read or the window
     * is on the default display, and both cases close the window.
     */
    private var mojEkran = 0
    private var sluchacz: DisplayManager.DisplayListener? = null
    private var wifi: WifiManager.WifiLock? = null

    /**
     * Monitor shared by the loop, the surface callbacks and the player callbacks for wait and
     * notify; it also guards swapping odtwarzacz, so each player is stopped by exactly one caller.
     */
    private val zamek = Object()
    @Volatile private var aktywne = false
    @Volatile private var powierzchnia: Surface? = null
    @Volatile private var odtwarzacz: TvKompObraz? = null

    // co zgłosiło połączenie, zanim się skończyło
    @Volatile private var nieDaSie = false
    /**
     * Set by koniec under zamek to end the loop's wait; all four flags are reset before each new
     * player.
     */
    @Volatile private var koniecPolaczenia = false
    @Volatile private var kluczZly = false
    @Volatile private var limit = false

    /**
     * Video size from rozmiar, written only on the main thread; while either value is 0, uloz lets
     * the surface fill the whole layout.
     */
    private var obrazW = 0; private var obrazH = 0

    private lateinit var pole: FrameLayout
    private lateinit var obraz: SurfaceView
    private lateinit var napis: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mojEkran = ekranId()
        // Closes at once if no usable display was found or EkranTv.dziala is false.
        if (mojEkran == 0 || !EkranTv.dziala) {
            finish(); return
        }
        // jedno okno naraz: poprzednie się zamyka
        EkranTv.okno?.let { if (it !== this) it.zakoncz() }
        EkranTv.okno = this

        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // setShowWhenLocked exists from API 27, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 27) setShowWhenLocked(true)

        pole = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        obraz = SurfaceView(this)
        pole.addView(obraz, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        napis = TextView(this).apply {
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            gravity = Gravity.CENTER; setPadding(48, 48, 48, 48)
            text = tr("Łączę z komputerem…", "Connecting to the computer…")
        }
        // nakładka leci PO powierzchni, żeby była nad nią
        pole.addView(napis, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Every relayout recomputes the surface size, so a resize keeps the picture's proportions.
        pole.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> uloz() }
        setContentView(pole)
        schowajPaski()
        // Surface callbacks hand the surface to the loop, which does nothing until surfaceCreated
        // has run.
        obraz.holder.addCallback(this)

        // ekran odłączony = koniec oglądania
        val nowySluchacz = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {}
            override fun onDisplayChanged(id: Int) {}
            override fun onDisplayRemoved(id: Int) { if (id == mojEkran) zakoncz() }
        }
        // The listener runs on glowny, so zakoncz is called here on the main thread.
        getSystemService(DisplayManager::class.java)?.registerDisplayListener(nowySluchacz, glowny)
        sluchacz = nowySluchacz

        // Wi-Fi ma nie przysypiać, póki trwa oglądanie
        wifi = try {
            val m = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val tryb = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                       else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            // It is not reference-counted, so the single release in onDestroy frees it; any
            // failure just leaves wifi null.
            m.createWifiLock(tryb, "FendaVia:ekranTv")
                .apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) { null }

        // aktywne must be true before the thread starts, or the while in petla would exit at once.
        aktywne = true
        Thread(::petla, "ekran-tv").apply { isDaemon = true; start() }
    }

    /**
     * Closes if the window is no longer on a non-default display.
     */
    override fun onResume() { super.onResume(); pilnujEkranu(); schowajPaski() }
    override fun onConfigurationChanged(c: Configuration) { super.onConfigurationChanged(c); pilnujEkranu() }

    override fun onDestroy() {
        // Clears aktywne and wakes the loop so it leaves any wait and exits, then stops a running
        // player.
        aktywne = false; obudz()
        zatrzymajOdtwarzacz()
        sluchacz?.let { getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(it) }
        sluchacz = null
        try { wifi?.release() } catch (_: Exception) {}
        wifi = null
        EkranTv.zamkniete(this)
        super.onDestroy()
    }

    /**
     * Can be called from any thread, including by EkranTv on a replaced window. The flag and the
     * player stop take effect at once, and finish is posted and skipped if already finishing or
     * destroyed.
     */
    fun zakoncz() {
        aktywne = false; obudz()
        zatrzymajOdtwarzacz()
        // finish musi być na głównym wątku
        glowny.post { if (!isFinishing && !isDestroyed) finish() }
    }

    // --- ekran, jeśli jest jeszcze czym oglądać ---

    private fun ekranId(): Int = try {
        // Activity.display is used on API 30+, the window manager's default display below that;
        // any exception yields 0.
        if (Build.VERSION.SDK_INT >= 30) display?.displayId ?: 0
        else @Suppress("DEPRECATION") windowManager.defaultDisplay.displayId
    } catch (_: Exception) { 0 }

    private fun pilnujEkranu() { if (ekranId() == 0) zakoncz() }

    private fun schowajPaski() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    // obraz wg swoich proporcji, reszta na czarno
    private fun uloz() {
        // Skips until the layout has a real size.
        if (pole.width <= 0 || pole.height <= 0) return
        val lp = obraz.layoutParams as FrameLayout.LayoutParams
        // With a known video size, EkranTvDane.dopasuj gives the fitted width and height;
        // otherwise -1, -1 is MATCH_PARENT for both.
        val (w, h) = if (obrazW > 0 && obrazH > 0)
            EkranTvDane.dopasuj(obrazW, obrazH, pole.width, pole.height)
        else Pair(-1, -1)
        // Assigning layoutParams triggers another layout, which calls uloz again; this equality
        // check stops that from repeating.
        if (lp.width != w || lp.height != h) {
            lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER
            obraz.layoutParams = lp
        }
    }

    /**
     * Safe to call from any thread: the change runs on the main thread and is dropped after
     * destroy. An empty string hides the caption.
     */
    private fun pokazNapis(t: String) = glowny.post {
        if (isDestroyed) return@post
        if (t.isEmpty()) napis.visibility = View.GONE
        else { napis.text = t; napis.visibility = View.VISIBLE }
    }

    // --- powierzchnia ma swoje życie niezależne od naszego ---

    override fun surfaceCreated(h: SurfaceHolder) { powierzchnia = h.surface; obudz() }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
    /**
     * Losing the surface stops the player that draws into it; the loop then polls until a new
     * surface arrives.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { powierzchnia = null; zatrzymajOdtwarzacz(); obudz() }

    // --- pętla życia połączenia ---

    private fun petla() {
        val sejf = Sejf(this)
        // Retry delay after an ordinary disconnect. It doubles after each short connection up to
        // 30 s and resets to 1.5 s after one lasting 10 s or more.
        var czekanie = 1500L
        // Makes the sound and quality calls run once per loop thread, so once per window.
        var dzwiekUstawiony = false

        while (aktywne) {
            val pow = powierzchnia
            // Polls every 500 ms; surfaceCreated wakes it early.
            if (pow == null || !pow.isValid) { czekaj(500); continue }

            // cel.second acts as an "away from home" flag: when true, pairing and the sound and
            // quality setup are skipped.
            val cel = Pilot.celEkranuTv()
            if (cel == null) {
                pokazNapis(tr("Czekam na połączenie z komputerem…", "Waiting for the computer…"))
                czekaj(2000); continue
            }
            val adres = EkranTvDane.cel(cel.first)
            if (adres == null) {
                pokazNapis(tr("Zły adres komputera", "Bad computer address"))
                czekaj(5000); continue
            }

            // The key lives in Sejf under tv_ekran_klucz; a value not matching EkranTvDane.KLUCZ
            // starts pairing.
            var klucz = sejf.tajne("tv_ekran_klucz")
            if (!EkranTvDane.KLUCZ.matches(klucz)) {
                // z dala od domu ekranu TV nie sparujemy
                if (cel.second) {
                    pokazNapis(tr("Pierwszy raz włącz to w domu, w tym samym Wi-Fi co komputer.",
                                  "The first time, turn this on at home, on the same Wi-Fi as the computer."))
                    czekaj(4000); continue
                }
                pokazNapis(tr("Łączę telefon z komputerem…", "Pairing the phone with the computer…"))
                try {
                    klucz = EkranTv.paruj(cel.first)
                } catch (e: EkranTv.Nie) {
                    // EkranTv.Nie carries the message and the delay for a failed pairing; the loop
                    // then starts again from the surface check.
                    pokazNapis(e.tekst); czekaj(e.czekajMs); continue
                }
                // Stored only after paruj succeeds, so a failed pairing leaves the saved value
                // untouched.
                sejf.zapiszTajne("tv_ekran_klucz", klucz)
            }

            // raz, przy pierwszym łączeniu w domu: dźwięk na telewizor i odświeżenie jakości
            if (!dzwiekUstawiony && !cel.second) {
                dzwiekUstawiony = true
                EkranTv.dzwiekNaTelewizor()
                EkranTv.odswiezJakosc()
            }

            // powierzchnia mogła zniknąć przy parowaniu
            val pow2 = powierzchnia
            // Pairing can take time. If the window closed or the surface was replaced meanwhile,
            // the loop starts over rather than drawing into a stale surface.
            if (!aktywne || pow2 !== pow) continue

            // Flags are cleared before the player exists, so only this connection's callbacks
            // count.
            koniecPolaczenia = false; kluczZly = false; limit = false; nieDaSie = false
            val o = TvKompObraz(adres.host, adres.port, adres.szyfr, klucz, pow, this)
            // Published under zamek so that zatrzymajOdtwarzacz on another thread can take it and
            // stop it.
            synchronized(zamek) { odtwarzacz = o }
            val start = SystemClock.elapsedRealtime()
            o.start()

            // czekamy, aż połączenie się skończy albo ktoś zatrzyma odtwarzacz; budzik co sekundę
            synchronized(zamek) {
                // Ends on koniec, on shutdown, or when another thread took odtwarzacz. The 1 s
                // timeout rechecks aktywne even if a notify came before the wait began.
                while (aktywne && !koniecPolaczenia && odtwarzacz === o) zamek.wait(1000)
            }
            // zatrzymujemy odtwarzacz, jeśli nikt inny tego nie zrobił
            val sam = synchronized(zamek) {
                (odtwarzacz === o).also { if (it) odtwarzacz = null }
            }
            // stop runs outside the lock, and only on the side that cleared odtwarzacz.
            if (sam) o.stop()

            if (!aktywne) break

            // po długim połączeniu wracamy szybko, inaczej czekanie rośnie dwukrotnie, do 30 s
            czekanie = if (SystemClock.elapsedRealtime() - start >= 10_000)
                // For repeated short connections the delay goes 1.5, 3, 6, 12, 24, then 30 s.
                1500L else minOf(czekanie * 2, 30_000L)

            // Order sets priority: a rejected key beats the rate limit, which beats the
            // early-failure flag.
            when {
                kluczZly -> {
                    // Overwrites the saved key after the computer rejected it.
                    sejf.zapiszTajne("tv_ekran_klucz", "")
                    pokazNapis(tr("Komputer nie zna już telefonu. Łączę od nowa…",
                                  "The computer no longer knows this phone. Reconnecting…"))
                    czekaj(1000)
                }
                limit -> {
                    pokazNapis(tr("Za dużo prób. Czekam minutę.",
                                  "Too many tries. Waiting a minute."))
                    czekaj(60_000)
                }
                nieDaSie -> {
                    pokazNapis(tr("Komputer nie wysyła obrazu wideo.",
                                  "The computer isn't sending video."))
                    // Waits at least 5 s, longer once the backoff has grown past that.
                    czekaj(maxOf(5_000L, czekanie))
                }
                else -> {
                    pokazNapis(tr("Łączę z komputerem…", "Connecting to the computer…"))
                    czekaj(czekanie)
                }
            }
        }
    }

    private fun zatrzymajOdtwarzacz() {
        // Takes and clears the player under the lock and stops it outside the lock; any other
        // caller gets null.
        val o = synchronized(zamek) { odtwarzacz.also { odtwarzacz = null } }
        o?.stop()
    }

    /**
     * Returns at once once aktywne is false, so no wait starts after shutdown; obudz cuts any wait
     * short.
     */
    private fun czekaj(ms: Long) = synchronized(zamek) { if (aktywne) zamek.wait(ms) }
    private fun obudz() = synchronized(zamek) { zamek.notifyAll() }

    // --- wywołania od odtwarzacza ---

    override fun tekst(v: String) {
        // The flags are only ever set here and are read after the connection ends.
        if (EkranTvDane.kluczOdrzucony(v)) kluczZly = true
        if (EkranTvDane.limit(v)) limit = true
    }
    /**
     * Hides the caption and refits the surface on the main thread.
     */
    override fun rozmiar(szer: Int, wys: Int) {
        glowny.post {
            if (isDestroyed) return@post
            obrazW = szer; obrazH = wys; napis.visibility = View.GONE; uloz()
        }
    }
    override fun koniec(bladWczesny: Boolean) {
        // Set before the notify, so the woken loop already sees it and shows the "not sending
        // video" message.
        nieDaSie = bladWczesny
        synchronized(zamek) { koniecPolaczenia = true; zamek.notifyAll() }
    }
    /**
     * Statistics are ignored.
     */
    override fun staty(opis: String) {}
}
