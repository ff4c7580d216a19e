/*
 * Keeps the TV mode as Compose state and talks to the TV that the phone steers: the TV box app
 * ("sam", plain HTTP on the LAN through MiBoxSam), an LG webOS set ("lg", its WebSocket and
 * pointer socket), an Android TV through the computer ("atv", the computer's /api/atv paths) and a
 * Bluetooth projector ("bt", through RzutnikBt). The brand, the addresses and the pad options are
 * saved in the "tv" preferences; keys and client keys go to Sejf. Network calls run on one worker
 * thread, and every state change the screens read is posted back to the main thread. The picture
 * of the computer on a TV with the TV app (obraz*) is read and set through the computer's /api/tv
 * paths.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.DatagramSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.AtvKroki
import pl.fendavia.lacze.EkranTvDane
import pl.fendavia.lacze.Gesty
import pl.fendavia.lacze.LgPrzewijanie
import pl.fendavia.lacze.MiBoxSam
import pl.fendavia.lacze.ObrazPulpitu
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.SzukanieLg
import pl.fendavia.lacze.TvApka
import pl.fendavia.lacze.TvDane
import pl.fendavia.lacze.TvSloty
import pl.fendavia.lacze.Uklad
import pl.fendavia.lacze.WyjsciePada
import pl.fendavia.lacze.Wynik

/** Tryb TV: który telewizor, parowanie, klawisze, gesty pada i obraz komputera na TV. */
object Tv {
    /**
     * Sejf entry holding the Mi Box key. Forgetting overwrites it with an empty string instead of
     * removing it, and samKlucz accepts a stored value only if MiBoxSam.kluczOk passes it.
     */
    private const val SEJF_SAM = "tv_sam_klucz"

    /** Telewizor z Androidem znaleziony przez komputer: adres i nazwa. */
    data class AtvZnaleziony(val id: String, val nazwa: String)

    /** Ekran z obrazem komputera: id u komputera, nazwa, czy ogląda i co na nim leci. */
    data class EkranObrazu(val id: String, val nazwa: String, val polaczony: Boolean, val leci: ObrazPulpitu?)

    /**
     * Main-thread handler used by naGlownym, so Compose state written from the worker, OkHttp or
     * NSD threads is set on the main thread.
     */
    private val glowny = Handler(Looper.getMainLooper())
    /**
     * Single worker thread, so Mi Box requests run one at a time in the order they were queued. A
     * burst of samPost calls waits behind the request already running.
     */
    private val praca = Executors.newSingleThreadExecutor { r -> Thread(r, "tv") }
    private val sam = MiBoxSam()
    /**
     * Both stay null until start runs. Until then zapisz does nothing and zWifi returns without
     * binding.
     */
    private var prefs: SharedPreferences? = null
    private var app: Context? = null
    /**
     * Created once in start. samKlucz and odNowa check isInitialized, but samParuj and samZapomnij
     * use it directly, so start must have run first.
     */
    lateinit var sejf: Sejf
        private set

    // ---- tryb ----
    var tryb by mutableStateOf(false)
        private set
    /** "sam", "lg", "atv" albo "bt". */
    var marka by mutableStateOf("sam")
        private set
    /**
     * True while a Mi Box pairing or an LG connection is under way. samParuj refuses to start a
     * second pairing while it is set. The LG listener clears it on registration, on error or on
     * failure.
     */
    var laczy by mutableStateOf(false)
        private set
    var padTryb by mutableStateOf("touchpad")
        private set
    var glosSuwak by mutableStateOf(false)
        private set
    /**
     * Writable from outside, unlike the neighbouring fields, and not saved to preferences.
     */
    var otwGora by mutableStateOf(false)
    var otwDol by mutableStateOf(false)
    /**
     * Loaded from JSON in start. Later edits are written only when zapiszUklad is called.
     */
    var uklad by mutableStateOf(TvSloty.nowy())
        private set
    /** Czy pad steruje przeglądarką na telewizorze (PrzegladarkaTv). */
    var przegladarka by mutableStateOf(false)

    // ---- Mi Box ----
    var samInfo by mutableStateOf("")
    /**
     * Raised by samDodaj when the list is full or a known box's name shows up at another address.
     */
    var samUwaga by mutableStateOf(false)
        private set
    val samZnalezione = mutableStateListOf<MiBoxSam.Znaleziony>()
    var samIp by mutableStateOf("")
        private set
    /** Mi Box z kodu QR albo z ogłoszenia czeka na „Tak, połącz”. */
    var samPytanie by mutableStateOf<MiBoxSam.Kod?>(null)
        private set

    // ---- LG ----
    var lgIp by mutableStateOf("")
        private set
    /**
     * When this is "palce", pad scrolling on LG is turned into pointer scroll steps. Any other
     * value makes myszPrzewin ignore scrolling for LG.
     */
    var lgPrzew by mutableStateOf("palce")
        private set
    val lgZnalezione = mutableStateListOf<SzukanieLg.Znaleziony>()
    /** Adres LG, o którego połączenie pytamy („Połączyć z telewizorem LG?”); pusty = brak pytania. */
    var lgPytanie by mutableStateOf("")
        private set

    // ---- Android TV przez komputer ----
    var atvWpis by mutableStateOf("192.168.")
    /**
     * Status line for the Android TV section. It is overwritten by each search, pairing and code
     * step.
     */
    var atvInfo by mutableStateOf("")
        private set
    /**
     * True from a successful /api/atv/paruj until the computer accepts the code.
     */
    var atvKodCzeka by mutableStateOf(false)
        private set
    /**
     * Saved to preferences, and refreshed from the computer by atvSprawdz.
     */
    var atvSparowany by mutableStateOf(false)
        private set
    val atvZnalezione = mutableStateListOf<AtvZnaleziony>()

    // ---- obraz komputera na TV ----
    /** Ostatni stan z GET /api/tv; null, gdy komputer go nie podał. */
    var obraz by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * Taken from ust.wl in the computer's reply, falling back to its polaczony flag.
     */
    var obrazLeci by mutableStateOf(false)
        private set
    /**
     * Each of the three falls back to "auto", "auto" or 0 when EkranTvDane finds no value in the
     * reply.
     */
    var obrazTryb by mutableStateOf("auto")
        private set
    var jakosc by mutableStateOf("auto")
        private set
    var fps by mutableStateOf(0)
        private set
    val ekrany = mutableStateListOf<EkranObrazu>()
    var obrazInfo by mutableStateOf("")
    /** Adres, z którego czeka kod obrazu; pusty, gdy nic nie czeka. */
    var obrazKodIp by mutableStateOf("")
        private set
    /** Właśnie dodawany telewizor z obrazem: podsekcja ustawień otwiera się sama. */
    var obrazNowy by mutableStateOf(false)
        private set
    /**
     * Code held between obrazKod and obrazKodPotwierdz. It is plain state because the screens only
     * show obrazKodIp.
     */
    private var obrazKodCzeka = ""

    /** Silnik gestów pada TV; wyjście idzie do bieżącego telewizora. */
    val gesty = Gesty(SystemClock::uptimeMillis, { Opcje.pada() }, object : WyjsciePada {
        // Gesty gets the uptime clock, the pad options and this output. Each callback hands off to
        // the mysz* functions, which choose the target from przegladarka and marka.
        override fun ruch(dx: Int, dy: Int) = myszRuch(dx, dy)
        override fun przewin(dy: Int) = myszPrzewin(dy)
        override fun mysz(t: String) = myszKlik(t)
        // Returns false so the engine keeps the steps unless the TV browser is open. Each step
        // scales by 8%: n = 1 gives 1.08, n = -2 gives 0.84.
        override fun zoom(n: Int): Boolean {
            // Tylko przeglądarka umie szczypać; kroki zostają w silniku dla innych.
            val nad = PrzegladarkaTv.aktywna?.nad ?: return false
            if (!przegladarka) return false
            nad.szczyp(1.0 + n * 0.08)
            return true
        }
        // Uppercased because klaw expects LG button names, for example "up" becomes "UP".
        override fun strzalka(klawisz: String) = klaw(klawisz.uppercase())
        override fun gestStart() {}
        // In the browser, ending a gesture ends any pinch and releases a held pointer.
        override fun gestKoniec() {
            if (przegladarka) PrzegladarkaTv.aktywna?.nad?.let { it.szczypKoniec(); it.pusc() }
        }
        override fun chwycone(wl: Boolean) { if (wl) Sterowanie.wibruj(40) }
        override fun blysk() {}
        override fun trybPisania(pisanie: Boolean) {}
    })

    /** Wczytuje zapisany stan; woła go Glowna przy starcie. */
    fun start(ctx: Context) {
        // The application context is stored, so this object outlives any activity that called it.
        val a = ctx.applicationContext
        app = a
        // Guarded so a second start keeps the existing Sejf.
        if (!::sejf.isInitialized) sejf = Sejf(a)
        val p = a.getSharedPreferences("tv", Context.MODE_PRIVATE)
        prefs = p
        // Missing values fall back to the same defaults odNowa restores.
        marka = p.getString("marka", "sam") ?: "sam"
        padTryb = p.getString("padTryb", "touchpad") ?: "touchpad"
        glosSuwak = p.getBoolean("glosSuwak", false)
        lgIp = p.getString("lgIp", "") ?: ""
        lgPrzew = p.getString("lgPrzew", "palce") ?: "palce"
        samIp = p.getString("samIp", "") ?: ""
        atvSparowany = p.getBoolean("atvSparowany", false)
        // Passes null when nothing is saved, leaving TvSloty.zJson to produce the layout.
        uklad = TvSloty.zJson(p.getString("uklad", null))
    }

    /**
     * Does nothing before start. Booleans and Ints keep their type, and everything else is stored
     * via toString, as with the layout JSON. apply writes asynchronously.
     */
    private fun zapisz(klucz: String, wartosc: Any) {
        val e = prefs?.edit() ?: return
        when (wartosc) {
            is Boolean -> e.putBoolean(klucz, wartosc)
            is Int -> e.putInt(klucz, wartosc)
            else -> e.putString(klucz, wartosc.toString())
        }
        e.apply()
    }

    private fun naGlownym(f: () -> Unit) {
        // Runs f at once when already on the main thread, otherwise posts it, so state changes
        // keep their order relative to other main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper()) f() else glowny.post(f)
    }

    // ---- tryb TV ----

    fun wlacz() {
        // The projector has its own flow. Any other unpaired brand opens the pairing screen and
        // leaves tryb false.
        if (marka == "bt") { rzutnik(); return }
        if (trzebaParowac()) { ParowanieTv.otworz(); return }
        ParowanieTv.zamknij()
        tryb = true
        // Opens the LG socket right away. Otherwise the first key would only start the connection,
        // because lgZadanie and lgWskaznik drop a request when no socket exists.
        if (marka == "lg") lgLacz(lgIp)
        Sterowanie.pokaz(tr("Pad steruje telewizorem", "The pad controls the TV"))
    }

    fun wylacz() {
        // Gestures are cancelled before the mode flag drops, so no half-finished drag keeps
        // sending.
        gesty.anuluj()
        tryb = false
        // W przeglądarce na telewizorze wyjście zamyka przeglądarkę.
        if (przegladarka) PrzegladarkaTv.aktywna?.finish()
    }

    /** Przejście do ustawień telewizora. */
    fun doUstawien() {
        Sterowanie.ekran = "wiecej"
        Ust.otwarta = "tv"
    }

    fun pokaz(t: String) = Sterowanie.pokaz(t)

    /**
     * markaTv stores the last non-projector brand, so btZapomnij can return to it.
     */
    fun ustawMarke(m: String) {
        marka = m
        zapisz("marka", m)
        if (m != "bt") zapisz("markaTv", m)
    }

    /** Marka ostatniego telewizora (nie rzutnika). */
    fun markaTv(): String = if (marka != "bt") marka else prefs?.getString("markaTv", "sam") ?: "sam"

    /**
     * An unknown brand counts as needing pairing, so wlacz opens the pairing screen for it.
     */
    fun trzebaParowac(): Boolean = when (marka) {
        "sam" -> !samSparowany()
        "lg" -> lgIp.isEmpty()
        "atv" -> !atvSparowany
        "bt" -> !RzutnikBt.znany()
        else -> true
    }

    /** Zapamiętane telewizory: (marka, nazwa do pokazania). */
    fun polaczone(): List<Pair<String, String>> = buildList {
        // Lists every remembered device in a fixed order, independent of the current brand.
        if (samSparowany()) add("sam" to "Mi Box $samIp")
        if (lgIp.isNotEmpty()) add("lg" to "LG $lgIp")
        if (atvSparowany) add("atv" to tr("Telewizor z Androidem", "Android TV"))
        if (RzutnikBt.znany()) add("bt" to RzutnikBt.nazwa)
    }

    /**
     * Each setter saves its value to preferences immediately.
     */
    fun ustawPad(t: String) { padTryb = t; zapisz("padTryb", t) }
    fun ustawLgPrzew(t: String) { lgPrzew = t; zapisz("lgPrzew", t) }
    fun ustawGlosSuwak(wl: Boolean) { glosSuwak = wl; zapisz("glosSuwak", wl) }

    /**
     * The layout is stored as a string through zapisz's toString branch.
     */
    fun zapiszUklad() { zapisz("uklad", uklad.doJson()) }
    fun ukladDomyslny() { uklad = TvSloty.nowy(); zapiszUklad() }

    /** Aplikacja schowana: gesty puszczone, gniazda LG zamknięte (wrócą przy następnym klawiszu). */
    fun schowana() {
        // Gesture cancelling is posted to the main thread, while the LG sockets close on the
        // caller's thread. lgZadanie or lgWskaznik reopen the socket when the next key needs it.
        naGlownym { gesty.anuluj() }
        lgZamknij()
    }

    /** Zapomina wszystko w pamięci (prefs „tv” czyści Pilot.odNowa). */
    fun odNowa() {
        // Sockets close first, so their callbacks find lgWs already null. The state reset runs on
        // the main thread, and the Mi Box key is overwritten in Sejf.
        lgZamknij()
        naGlownym {
            tryb = false; marka = "sam"; samIp = ""; lgIp = ""; atvSparowany = false
            samInfo = ""; atvInfo = ""; obrazInfo = ""; obraz = null; ekrany.clear()
            padTryb = "touchpad"; glosSuwak = false; lgPrzew = "palce"
            uklad = TvSloty.nowy()
        }
        if (::sejf.isInitialized) sejf.zapiszTajne(SEJF_SAM, "")
    }

    // ---- klawisze ----

    /** Klawisz pilota w nazwach guzików LG: UP, DOWN, LEFT, RIGHT, ENTER, BACK, HOME, VOLUMEUP… */
    fun klaw(n: String) {
        // Names use LG spelling. For Android TV, ATV_Z_LG translates the name or the lowercase
        // form is used, and atvKlaw then drops anything outside ATV_KLAWISZE. An unknown brand
        // sends nothing.
        when (marka) {
            "sam" -> samPost("/api/klawisz", JSONObject().put("k", n))
            "lg" -> lgGuzik(n)
            "atv" -> atvKlaw(TvDane.ATV_Z_LG[n] ?: n.lowercase())
            "bt" -> RzutnikBt.klawisz(n)
        }
    }

    fun graj() = klaw("PLAY")

    /**
     * Mi Box gets the app id. LG resolves it through its own app list. Android TV reports only
     * failure. The projector just gets a message.
     */
    fun apka(a: TvApka) {
        when (marka) {
            "sam" -> samPost("/api/apka", JSONObject().put("id", a.id))
            "lg" -> lgApka(a)
            "atv" -> Pilot.obok("POST", "/api/atv/apka", JSONObject().put("id", a.id), cicho = true) { w ->
                if (w !is Wynik.Ok) pokaz(tr("Telewizor nie otworzył ${a.nazwa}", "The TV didn't open ${a.nazwa}"))
            }
            else -> pokaz(tr("Ten telewizor nie otwiera apek", "This TV can't open apps"))
        }
    }

    /** Zasilanie: LG się wyłącza, pozostałe dostają klawisz zasilania. */
    fun zasilanie() {
        // LG gets a turnOff request and Android TV a "sleep" key. Mi Box and the projector get
        // POWER through klaw.
        Sterowanie.wibruj(40)
        when (marka) {
            "lg" -> lgZadanie("ssap://system/turnOff", null)
            "atv" -> atvKlaw("sleep")
            else -> klaw("POWER")
        }
    }

    // ---- przyciski pilota TV (sloty @tvk, @tvx, @tvapp) ----

    /** Klawiatura telefonu pisze na telewizorze. */
    var pisz by mutableStateOf(false)
        private set

    /** Cel klawiatury w trybie TV: tekst i klawisze idą do telewizora. */
    val klawCel: KlawCel = object : KlawCel {
        // Only a single-key list is handled. A combination such as ["ctrl","c"] gives null from
        // singleOrNull and sends nothing.
        override fun tekst(t: String) = tekstNaTv(t)
        override fun klawisze(k: List<String>) {
            when (val n = k.singleOrNull()?.lowercase()) {
                "backspace" -> kasujNaTv()
                "enter" -> klaw("ENTER")
                "esc" -> klaw("BACK")
                "up", "down", "left", "right" -> klaw(n.uppercase())
            }
        }
        // Hiding the keyboard also turns off typing on the TV.
        override fun schowaj() { pisz = false }
    }

    /** Slot z wyspy przycisków trybu TV. */
    fun wykonaj(s: Slot) {
        // The slot's first entry picks the kind and the second the value. A slot with fewer than
        // two entries, or an app id missing from TvDane.APKI, is ignored.
        val co = s.k.getOrNull(1) ?: return
        when (s.k.firstOrNull()) {
            TvSloty.KLAW -> klaw(co)
            TvSloty.APKA -> TvDane.APKI.firstOrNull { it.id == co }?.let { apka(it) }
            TvSloty.INNE -> when (co) {
                "graj" -> graj()
                "zasil" -> zasilanie()
                "pisz" -> pisz = !pisz
                "www" -> Pilot.obok("POST", "/api/atv/www", JSONObject(), cicho = true) { w ->
                    if (w !is Wynik.Ok) pokaz(tr("Telewizor nie otworzył przeglądarki", "The TV didn't open the browser"))
                }
                "przGora" -> przewinPrzyciskiem(-1)
                "przDol" -> przewinPrzyciskiem(1)
                "przTv" -> app?.let { PrzegladarkaTv.otworz(it) }
            }
        }
    }

    // Przyciski ▲▼: na LG kroki przewijania, gdzie indziej strzałki.
    private fun przewinPrzyciskiem(kier: Int) {
        // LG scrolls three steps per press. For example kier = -1 gives lgPrzewin(-3), and other
        // brands get a single UP or DOWN arrow.
        if (marka == "lg") lgWskaznik(TvDane.lgPrzewin(kier * 3))
        else klaw(if (kier < 0) "UP" else "DOWN")
    }

    /**
     * For LG, insertText is sent with replace set to 0.
     */
    private fun tekstNaTv(t: String) {
        when (marka) {
            "sam" -> samPost("/api/tekst", JSONObject().put("tekst", t))
            "lg" -> lgZadanie("ssap://com.webos.service.ime/insertText", JSONObject().put("text", t).put("replace", 0))
            "atv" -> Pilot.obok("POST", "/api/atv/tekst", JSONObject().put("tekst", t), cicho = true) {}
            "bt" -> RzutnikBt.tekst(t)
        }
    }

    /**
     * Deletes one character per call on every brand.
     */
    private fun kasujNaTv() {
        when (marka) {
            "sam" -> klaw("DEL")
            "lg" -> lgZadanie("ssap://com.webos.service.ime/deleteCharacters", JSONObject().put("count", 1))
            "atv" -> atvKlaw("del")
            "bt" -> RzutnikBt.klawisz("BACKSPACE")
        }
    }

    // ---- gesty → telewizor ----

    private var kursorX = 0.5
    /**
     * Browser cursor as a fraction of the screen. It starts in the centre and is used only while
     * przegladarka is set.
     */
    private var kursorY = 0.5
    /**
     * Both helpers turn pad movement into whole steps or key names and keep the remainder between
     * calls.
     */
    private val lgPrzewijanie = LgPrzewijanie()
    private val atvKroki = AtvKroki()

    private fun myszRuch(dx: Int, dy: Int) {
        // Movement is scaled to a 1920×1080 grid and clamped. For example dx = 96 moves the cursor
        // 0.05 of the width, and at the edge it stays at 0 or 1.
        if (przegladarka) {
            val nad = PrzegladarkaTv.aktywna?.nad ?: return
            kursorX = (kursorX + dx / 1920.0).coerceIn(0.0, 1.0)
            kursorY = (kursorY + dy / 1080.0).coerceIn(0.0, 1.0)
            nad.kursorDo(kursorX, kursorY)
            return
        }
        when (marka) {
            "sam" -> samRuch(dx, dy)
            "lg" -> lgWskaznik(TvDane.lgRuch(dx, dy))
            "atv" -> atvKroki.ruch(dx, dy, 0, SystemClock.uptimeMillis()).forEach { atvKlaw(it) }
            "bt" -> RzutnikBt.mysz(dx, dy, 0)
        }
    }

    private fun myszPrzewin(dy: Int) {
        // The browser gets the scroll with its sign reversed.
        if (przegladarka) { PrzegladarkaTv.aktywna?.nad?.przewin(0f, -dy.toFloat()); return }
        when (marka) {
            "sam" -> samPost("/api/mysz", JSONObject().put("t", "przewin").put("dy", dy))
            "lg" -> if (lgPrzew == "palce") {
                // Zero means the scrolling gathered so far is not yet a whole step, so nothing is
                // sent.
                val k = lgPrzewijanie.kroki(dy)
                if (k != 0) lgWskaznik(TvDane.lgPrzewin(k))
            }
            "atv" -> atvKroki.ruch(0, 0, dy, SystemClock.uptimeMillis()).forEach { atvKlaw(it) }
            "bt" -> RzutnikBt.mysz(0, 0, dy)
        }
    }

    private fun myszKlik(t: String) {
        // Inside the browser, a right click goes back and the down/up pair drives a held button.
        if (przegladarka) {
            val nad = PrzegladarkaTv.aktywna?.nad ?: return
            when (t) {
                "click" -> nad.stuknij()
                "down" -> nad.przycisk(true)
                "up" -> nad.przycisk(false)
                "rclick" -> nad.wstecz()
            }
            return
        }
        // Prawy klik to „wstecz”; wciśnięcie i puszczenie przeciągania to zwykły klik.
        if (t == "rclick") { klaw("BACK"); return }
        if (t == "up") return
        // Reached for "click" and "down", so each drag press produces one click on the TV.
        when (marka) {
            "sam" -> samPost("/api/mysz", JSONObject().put("t", "klik"))
            "lg" -> lgWskaznik(TvDane.LG_KLIK)
            "atv" -> atvKlaw("ok")
            "bt" -> RzutnikBt.klik()
        }
    }

    // ---- Mi Box ----

    private fun samKlucz(): String? =
        if (::sejf.isInitialized) sejf.tajne(SEJF_SAM).takeIf { MiBoxSam.kluczOk(it) } else null

    /**
     * Paired means both a stored address and a key that passes kluczOk.
     */
    fun samSparowany(): Boolean = samIp.isNotEmpty() && samKlucz() != null

    /** Znany Mi Box: od razu tryb TV bez pytania o kod. */
    fun samZnany(ip: String): Boolean {
        // Only an exact match with the stored address counts. It then switches to Mi Box and turns
        // TV mode on.
        if (ip != samIp || samKlucz() == null) return false
        ustawMarke("sam")
        wlacz()
        return true
    }

    /** Zapytanie do sparowanego Mi Boxa na wątku wołającego. */
    internal fun samWprost(sciezka: String, cialo: JSONObject): Wynik = sam.post(samIp, sciezka, cialo, samKlucz())

    /**
     * The address and key are read on the caller's thread before queuing. A 401 reply sets the
     * re-pair message, and the optional callback runs on the main thread with any result.
     */
    private fun samPost(sciezka: String, cialo: JSONObject, wynik: ((Wynik) -> Unit)? = null) {
        val ip = samIp
        val k = samKlucz()
        praca.execute {
            val w = sam.post(ip, sciezka, cialo, k)
            if (w is Wynik.Blad && w.kod == 401) naGlownym { samInfo = tr("Mi Box nie zna już telefonu. Sparuj go od nowa.", "The Mi Box no longer knows this phone. Pair it again.") }
            if (wynik != null) naGlownym { wynik(w) }
        }
    }

    // Ruch myszy Mi Boxa: jedno zapytanie w drodze, reszta ruchu się sumuje.
    private var samWDrodze = false
    /**
     * Pending movement not yet sent to the Mi Box.
     */
    private var samDx = 0
    private var samDy = 0

    /**
     * Only one movement request is in flight at a time. For example ruch(5,0) sends (5,0). While
     * it waits, (3,1) and (2,1) add up to (5,2), and the callback clears the flag and sends (5,2),
     * whatever the reply was.
     */
    private fun samRuch(dx: Int, dy: Int) {
        samDx += dx; samDy += dy
        if (samWDrodze) return
        val x = samDx; val y = samDy
        samDx = 0; samDy = 0
        samWDrodze = true
        samPost("/api/mysz", JSONObject().put("t", "ruch").put("dx", x).put("dy", y)) {
            samWDrodze = false
            if (samDx != 0 || samDy != 0) samRuch(0, 0)
        }
    }

    /**
     * Non-null while discovery runs. Another samSzukaj call then only clears the list.
     */
    private var nsd: NsdManager.DiscoveryListener? = null

    /** Szuka Mi Boxów (NSD „_fendavia-tv._tcp.”); [odNowa] czyści listę. */
    fun samSzukaj(ctx: Context, odNowa: Boolean) {
        if (odNowa) { samZnalezione.clear(); samUwaga = false }
        if (nsd != null) return
        val nm = ctx.applicationContext.getSystemService(NsdManager::class.java) ?: return
        val s = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(typ: String) {}
            override fun onDiscoveryStopped(typ: String) {}
            // A failed start drops the listener, so the next samSzukaj can try again.
            override fun onStartDiscoveryFailed(typ: String, kod: Int) { naGlownym { if (nsd === this) nsd = null } }
            override fun onStopDiscoveryFailed(typ: String, kod: Int) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Any exception from resolving just skips that service.
                try {
                    @Suppress("DEPRECATION")
                    nm.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(i: NsdServiceInfo, kod: Int) {}
                        override fun onServiceResolved(i: NsdServiceInfo) {
                            @Suppress("DEPRECATION")
                            val ip = i.host?.hostAddress ?: return
                            // The "v" TXT attribute is decoded as UTF-8. zOgloszenia can reject
                            // the announcement, and then nothing is added.
                            val wersja = i.attributes["v"]?.let { String(it, Charsets.UTF_8) }
                            val z = MiBoxSam.zOgloszenia("$ip:${i.port}", i.serviceName ?: "", wersja) ?: return
                            // The list is Compose state, so additions go through the main thread.
                            naGlownym { samDodaj(z) }
                        }
                    })
                } catch (_: Exception) {}
            }
        }
        // Stored before discovery starts, so a start-failure callback can match itself by
        // identity.
        nsd = s
        try {
            nm.discoverServices("_fendavia-tv._tcp.", NsdManager.PROTOCOL_DNS_SD, s)
        } catch (_: Exception) { nsd = null }
    }

    /**
     * Duplicates by address are skipped. At 8 entries a newcomer only raises the warning and is
     * not added. The same name as the known box under another address raises the warning but is
     * still added.
     */
    private fun samDodaj(z: MiBoxSam.Znaleziony) {
        if (samZnalezione.any { it.ip == z.ip }) return
        // Dużo urządzeń albo ta sama nazwa pod innym adresem niż znany Mi Box: ostrzegamy.
        if (samZnalezione.size >= 8 || (samIp.isNotEmpty() && z.ip != samIp && samZnalezione.any { it.nazwa == z.nazwa && it.ip == samIp })) {
            samUwaga = true
            if (samZnalezione.size >= 8) return
        }
        samZnalezione.add(z)
    }

    fun samSzukajStop() {
        val s = nsd ?: return
        nsd = null
        try { app?.getSystemService(NsdManager::class.java)?.stopServiceDiscovery(s) } catch (_: Exception) {}
    }

    /** Prosi Mi Box o pokazanie kodu; [info] dostaje tekst do pokazania. */
    fun samPoprosOKod(ip: String, info: (String) -> Unit) {
        // Asks for the code without a key, on the worker thread. The three result kinds map to
        // three messages.
        praca.execute {
            val w = sam.post(ip, "/api/paruj", JSONObject(), null)
            val t = when (w) {
                is Wynik.Ok -> tr("Wpisz 6 cyfr z ekranu telewizora.", "Enter the 6 digits from the TV screen.")
                is Wynik.BrakSieci -> tr("Telewizor nie odpowiada. Otwórz na nim naszą appkę.", "The TV doesn't answer. Open our app on it.")
                else -> tr("Telewizor nie pokazał kodu. Otwórz na nim naszą appkę.", "The TV didn't show a code. Open our app on it.")
            }
            naGlownym { info(t) }
        }
    }

    /** Kod wpisany z ekranu telewizora. */
    fun samParujZEkranu(ip: String, kod: String) {
        // kodZWpisu returns null when the address or code is invalid.
        val k = MiBoxSam.kodZWpisu(ip, kod)
        if (k == null) {
            samInfo = tr("Zły adres albo kod", "Wrong address or code")
            return
        }
        samParuj(k)
    }

    private fun samParuj(k: MiBoxSam.Kod) {
        // Refuses a second pairing while one is running.
        if (laczy) return
        laczy = true
        samInfo = ""
        praca.execute {
            // paruj returns a key on success, or null together with the result that explains the
            // failure.
            val (klucz, w) = sam.paruj(k)
            naGlownym {
                laczy = false
                if (klucz != null) {
                    // The key and address are stored before wlacz runs, so its trzebaParowac check
                    // sees the box as paired.
                    sejf.zapiszTajne(SEJF_SAM, klucz)
                    samIp = k.ip
                    zapisz("samIp", k.ip)
                    ustawMarke("sam")
                    wlacz()
                } else samInfo = when {
                    w is Wynik.BrakSieci -> tr("Telewizor nie odpowiada", "The TV doesn't answer")
                    w is Wynik.Blad && (w.kod == 401 || w.kod == 403) -> tr("Zły kod. Wpisz 6 cyfr z telewizora jeszcze raz.", "Wrong code. Enter the 6 digits from the TV again.")
                    w is Wynik.Blad && w.kod == 429 -> tr("Za dużo prób. Poczekaj chwilę.", "Too many tries. Wait a moment.")
                    else -> tr("Telewizor nie sparował telefonu", "The TV didn't pair the phone")
                }
            }
        }
    }

    /** Kod z QR Mi Boxa: czeka na potwierdzenie w okienku. */
    fun samZQr(tresc: String): Boolean {
        // Returns false for content that kodZQr rejects. Otherwise it sets the pending question
        // for the confirm dialog.
        val k = MiBoxSam.kodZQr(tresc) ?: return false
        samPytanie = k
        return true
    }

    /**
     * Clears the question before pairing. Does nothing when no question is pending.
     */
    fun samPotwierdz() {
        val k = samPytanie ?: return
        samPytanie = null
        samParuj(k)
    }

    fun samAnuluj() { samPytanie = null }

    /**
     * The old address and key are captured first, because the box is told to forget on the worker
     * while the local key and address are cleared at once. The box's reply is ignored.
     */
    fun samZapomnij() {
        val ip = samIp
        val k = samKlucz()
        if (ip.isNotEmpty() && k != null) praca.execute { sam.post(ip, "/api/zapomnij", JSONObject(), k) }
        sejf.zapiszTajne(SEJF_SAM, "")
        samIp = ""
        zapisz("samIp", "")
        if (marka == "sam") tryb = false
    }

    // ---- LG ----

    private val pamiecLg = SejfKluczeTv()
    /**
     * Main socket and pointer socket. Both are volatile because OkHttp callback threads and the
     * main thread read and write them.
     */
    @Volatile private var lgWs: WebSocket? = null
    @Volatile private var lgWsk: WebSocket? = null
    /**
     * App list from listApps, filled after registration and used by lgApka.
     */
    @Volatile private var lgApki: JSONArray? = null
    /**
     * Counter behind request ids "z1", "z2" and so on, kept apart from the fixed ids "rej", "wsk"
     * and "apki".
     */
    private var lgNr = 0
    /**
     * A running flag and a generation number for LG searches. A search keeps going only while the
     * flag is set and its number is still the newest.
     */
    @Volatile private var szukaLg = false
    @Volatile private var lgSzukNr = 0

    /**
     * Trims and checks the address. The sockets are closed only when the address actually changes.
     */
    fun ustawLgIp(adres: String): Boolean {
        val a = adres.trim()
        if (!TvDane.ipOk(a)) {
            Sterowanie.pokaz(tr("Zły adres telewizora", "Wrong TV address"), true)
            return false
        }
        if (a != lgIp) lgZamknij()
        lgIp = a
        zapisz("lgIp", a)
        return true
    }

    fun lgSzukaj() {
        // Under the lock a second search cannot start while one runs. Each new search gets the
        // next number.
        val nr = synchronized(this) {
            if (szukaLg) return
            szukaLg = true
            ++lgSzukNr
        }
        lgZnalezione.clear()
        Thread({
            // Results from a search that has been superseded are dropped on the main thread, along
            // with addresses already listed.
            SzukanieLg.szukaj(znany = lgIp, trwa = { szukaLg && lgSzukNr == nr }, przygotuj = LgSzukajWifi(this)) { z ->
                naGlownym { if (lgSzukNr == nr && lgZnalezione.none { it.ip == z.ip }) lgZnalezione.add(z) }
            }
            // The flag is cleared only if no newer search took over meanwhile.
            synchronized(this) { if (lgSzukNr == nr) szukaLg = false }
        }, "tv-lg-szukaj").start()
    }

    /**
     * Stopping leaves the number unchanged. If a new search starts before the old thread ends, the
     * old one stops because its number is stale.
     */
    fun lgSzukajStop() { szukaLg = false }

    /** Szukanie idzie przez Wi-Fi, nawet gdy domyślną siecią są dane komórkowe. */
    internal fun zWifi(gniazdo: DatagramSocket) {
        // Binds the socket to the first Wi-Fi network found. Without start or Wi-Fi, or on an
        // error, the socket stays on the default network.
        val cm = app?.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            @Suppress("DEPRECATION")
            val wifi = cm.allNetworks.firstOrNull {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: return
            wifi.bindSocket(gniazdo)
        } catch (_: Exception) {}
    }

    /** Wybór LG z listy: najpierw pytanie, bo telewizor pokaże własne okno zgody. */
    fun lgPolacz(z: SzukanieLg.Znaleziony) {
        // Only records the question. Connecting waits for lgPotwierdz.
        if (!TvDane.ipOk(z.ip)) return
        lgPytanie = z.ip
    }

    /**
     * The question is cleared first. An invalid address stops here, otherwise wlacz with brand
     * "lg" opens the socket.
     */
    fun lgPotwierdz() {
        val ip = lgPytanie
        lgPytanie = ""
        if (!ustawLgIp(ip)) return
        ustawMarke("lg")
        ParowanieTv.zamknij()
        wlacz()
    }

    fun lgAnuluj() { lgPytanie = "" }

    /**
     * Clears the address and sockets. The fingerprint and client key stay in pamiecLg.
     */
    fun lgZapomnij() {
        lgZamknij()
        lgIp = ""
        zapisz("lgIp", "")
        if (marka == "lg") tryb = false
    }

    /**
     * A new client is built for each connection to the given address.
     */
    private fun lgKlient(ip: String): OkHttpClient {
        // Telewizor ma własny certyfikat: zapamiętujemy jego odcisk przy pierwszym połączeniu
        // i potem przyjmujemy tylko ten sam.
        val ufaj = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<out X509Certificate>?, t: String?) {}
            // The first certificate's SHA-256 is turned into hex and compared with the one stored
            // for this address. With none stored the current one is saved. A different one throws,
            // and the handshake fails into onFailure.
            override fun checkServerTrusted(c: Array<out X509Certificate>?, t: String?) {
                val cert = c?.firstOrNull() ?: throw java.security.cert.CertificateException("brak")
                val odcisk = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                    .joinToString("") { "%02x".format(it) }
                val znany = pamiecLg.odcisk(ip)
                if (znany.isNullOrEmpty()) pamiecLg.zapiszOdcisk(ip, odcisk)
                else if (znany != odcisk) throw java.security.cert.CertificateException("inny telewizor")
            }
            // No issuers are offered, since trust rests only on the stored fingerprint.
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(ufaj), SecureRandom()) }
        // The hostname check accepts only the exact address string. A read timeout of 0 turns it
        // off for the long-lived socket.
        return OkHttpClient.Builder()
            .sslSocketFactory(ssl.socketFactory, ufaj)
            .hostnameVerifier { h, _ -> h == ip }
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()
    }

    private fun lgLacz(ip: String) {
        // Does nothing if a socket already exists or the address is invalid.
        if (lgWs != null || !TvDane.ipOk(ip)) return
        laczy = true
        val klient = lgKlient(ip)
        val s = object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, r: Response) {
                // Registration carries the client key stored for this address.
                ws.send(TvDane.lgRejestracja(pamiecLg.klucz(ip)))
            }
            override fun onMessage(ws: WebSocket, tekst: String) {
                val j = try { JSONObject(tekst) } catch (_: Exception) { return }
                val p = j.optJSONObject("payload")
                when {
                    // After registration the valid client key is saved, then the pointer socket
                    // and app list are requested on the same socket.
                    j.optString("type") == "registered" -> {
                        val k = p?.optString("client-key")
                        if (TvDane.lgKluczOk(k)) pamiecLg.zapiszKlucz(ip, k!!)
                        naGlownym { laczy = false }
                        ws.send(TvDane.lgZadanie("wsk", "ssap://com.webos.service.networkinput/getPointerInputSocket", null))
                        ws.send(TvDane.lgZadanie("apki", "ssap://com.webos.applicationManager/listApps", null))
                    }
                    // The TV is showing its own consent prompt, so the hint stays up for 6
                    // seconds.
                    j.optString("id") == "rej" && p?.optString("pairingType") == "PROMPT" ->
                        naGlownym { Sterowanie.pokaz(tr("Potwierdź na telewizorze", "Confirm on the TV"), ms = 6000) }
                    j.optString("id") == "wsk" -> {
                        val sciezka = p?.optString("socketPath")
                        // The pointer path must match the TV's address. It connects through the
                        // same client, so the same fingerprint check applies.
                        if (TvDane.lgGniazdoOk(sciezka, ip))
                            lgWsk = klient.newWebSocket(Request.Builder().url(sciezka!!).build(), object : WebSocketListener() {
                                // The identity check stops a late callback from an old socket from
                                // clearing a newer one.
                                override fun onFailure(w: WebSocket, t: Throwable, r: Response?) { if (lgWsk === w) lgWsk = null }
                                override fun onClosed(w: WebSocket, kod: Int, powod: String) { if (lgWsk === w) lgWsk = null }
                            })
                    }
                    j.optString("id") == "apki" -> lgApki = p?.optJSONArray("apps")
                    // A refused registration on the current socket forgets the TV. Other errors
                    // only show a message.
                    j.optString("type") == "error" -> naGlownym {
                        laczy = false
                        // Telewizor odmówił rejestracji: zapominamy go, appka jest jak przed próbą.
                        if (j.optString("id") == "rej" && lgWs === ws) lgZapomnij()
                        Sterowanie.pokaz(tr("Telewizor LG odmówił", "The LG TV refused"), true)
                    }
                }
            }
            // Both sockets are dropped together only if this is still the current main socket.
            override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                if (lgWs === ws) { lgWs = null; lgWsk = null }
                naGlownym {
                    laczy = false
                    Sterowanie.pokaz(tr("Telewizor LG nie odpowiada", "The LG TV doesn't answer"), true)
                }
            }
            override fun onClosed(ws: WebSocket, kod: Int, powod: String) {
                if (lgWs === ws) { lgWs = null; lgWsk = null }
            }
        }
        // webOS uses secure WebSocket on port 3001.
        lgWs = klient.newWebSocket(Request.Builder().url("wss://$ip:3001").build(), s)
    }

    private fun lgZamknij() {
        // 1000 is the normal WebSocket close code.
        lgWsk?.close(1000, null); lgWsk = null
        lgWs?.close(1000, null); lgWs = null
    }

    /**
     * Without a socket this starts connecting and drops the request.
     */
    private fun lgZadanie(uri: String, payload: JSONObject?) {
        val ws = lgWs ?: run { lgLacz(lgIp); return }
        ws.send(TvDane.lgZadanie("z${++lgNr}", uri, payload))
    }

    /**
     * A missing pointer socket starts a connection only when the main socket is also gone. While
     * the pointer socket is still being set up, input is dropped.
     */
    private fun lgWskaznik(t: String) {
        val w = lgWsk
        if (w == null) { if (lgWs == null) lgLacz(lgIp); return }
        w.send(t)
    }

    /**
     * Names in LG_GUZIKI go over the pointer socket, and POWER becomes turnOff. Other names are
     * ignored.
     */
    private fun lgGuzik(n: String) {
        when {
            n in TvDane.LG_GUZIKI -> lgWskaznik(TvDane.lgGuzik(n))
            n == "POWER" -> lgZadanie("ssap://system/turnOff", null)
        }
    }

    private fun lgApka(a: TvApka) {
        // The id from the TV's own app list comes first, then the app's LG id. With neither,
        // nothing is sent.
        val id = TvDane.lgSzukajApki(lgApki, a.id) ?: a.lg ?: return
        lgZadanie("ssap://system.launcher/launch", JSONObject().put("id", id))
    }

    // ---- Android TV przez komputer ----

    private fun atvKlaw(k: String) {
        // Keys outside ATV_KLAWISZE are never sent to the computer.
        if (k !in TvDane.ATV_KLAWISZE) return
        Pilot.obok("POST", "/api/atv/klawisz", JSONObject().put("k", k), cicho = true) {}
    }

    /** Stan Android TV u komputera: czy sparowany. */
    fun atvSprawdz() {
        // Only a successful JSON reply updates state. The entry field is replaced only by a valid
        // address.
        Pilot.obok("GET", "/api/atv", null, cicho = true) { w ->
            val j = (w as? Wynik.Ok)?.json ?: return@obok
            atvSparowany = j.optBoolean("sparowany", false)
            zapisz("atvSparowany", atvSparowany)
            j.optString("ip", "").takeIf { TvDane.ipOk(it) }?.let { atvWpis = it }
        }
    }

    fun atvSzukaj() {
        atvInfo = tr("Komputer szuka…", "The computer is searching…")
        // Waits up to 20 s. At most 8 TVs are kept, and each name is cut to 40 characters, falling
        // back to the address when empty.
        Pilot.obok("GET", "/api/atv/szukaj", null, 20000L, cicho = true) { w ->
            val lista = (w as? Wynik.Ok)?.json?.optJSONArray("tv")
            atvZnalezione.clear()
            if (lista != null) for (i in 0 until minOf(lista.length(), 8)) {
                val o = lista.optJSONObject(i) ?: continue
                val ip = o.optString("ip")
                if (TvDane.ipOk(ip)) atvZnalezione.add(AtvZnaleziony(ip, o.optString("nazwa").take(40).ifEmpty { ip }))
            }
            // A failed request is reported before an empty result.
            atvInfo = when {
                w !is Wynik.Ok -> tr("Komputer nie odpowiada", "The computer doesn't answer")
                atvZnalezione.isEmpty() -> tr("Komputer nie znalazł telewizora. Wpisz jego adres.", "The computer found no TV. Enter its address.")
                else -> ""
            }
        }
    }

    /**
     * Fills the entry field with the chosen address, then starts pairing.
     */
    fun atvWybierz(z: AtvZnaleziony) {
        atvWpis = z.id
        atvParuj(z.id)
    }

    fun atvParuj(ip: String) {
        val a = ip.trim()
        if (!TvDane.ipOk(a)) { atvInfo = tr("Zły adres telewizora", "Wrong TV address"); return }
        atvInfo = tr("Łączę…", "Connecting…")
        // On success the computer is waiting for the TV's code.
        Pilot.obok("POST", "/api/atv/paruj", JSONObject().put("ip", a), 20000L, cicho = true) { w ->
            if (w is Wynik.Ok) {
                atvKodCzeka = true
                atvInfo = tr("Wpisz kod z ekranu telewizora.", "Enter the code from the TV screen.")
            } else atvInfo = tr("Komputer nie połączył się z telewizorem", "The computer didn't reach the TV")
        }
    }

    fun atvKod(wpis: String) {
        // kodAtv returns null for input that is not a valid code.
        val kod = TvDane.kodAtv(wpis)
        if (kod == null) { atvInfo = tr("Kod to 6 znaków z ekranu telewizora", "The code is 6 characters from the TV screen"); return }
        Pilot.obok("POST", "/api/atv/kod", JSONObject().put("kod", kod), 20000L, cicho = true) { w ->
            if (w is Wynik.Ok) {
                atvKodCzeka = false
                atvSparowany = true
                zapisz("atvSparowany", true)
                ustawMarke("atv")
                atvInfo = tr("Tryb TV przez komputer", "TV mode via the computer")
            } else atvInfo = tr("Telewizor nie przyjął kodu", "The TV didn't accept the code")
        }
    }

    /**
     * Local state is cleared without waiting for the computer's reply.
     */
    fun atvZapomnij() {
        Pilot.obok("POST", "/api/atv/zapomnij", JSONObject(), cicho = true) {}
        atvSparowany = false
        atvKodCzeka = false
        zapisz("atvSparowany", false)
        if (marka == "atv") tryb = false
    }

    // ---- rzutnik ----

    /** Rzutnik: znany i połączony to od razu tryb TV, inaczej ekran rzutnika. */
    fun rzutnik() {
        // Only a known, connected projector goes straight into TV mode.
        if (RzutnikBt.znany() && RzutnikBt.wTrybie()) { btTryb(); return }
        ParowanieTv.otworzBt()
    }

    /** Rzutnik połączony: pad i klawisze idą do niego. */
    fun btTryb() {
        // ustawMarke("bt") leaves markaTv untouched, so the last TV brand is kept.
        ustawMarke("bt")
        ParowanieTv.zamknij()
        tryb = true
    }

    fun btZapomnij() {
        // Falls back to the last TV brand. For example LG, then projector, then forget returns to
        // "lg".
        RzutnikBt.zapomnij()
        if (marka == "bt") { tryb = false; ustawMarke(markaTv()) }
    }

    /** Raz dodaje przycisk rzutnika do układu, gdy rzutnik jest znany. */
    fun rzutnikPrzyciskRaz() {
        // The flag is set before the slot is added, so this runs once even if adding fails. The
        // layout is saved only when the slot was actually added.
        val p = prefs ?: return
        if (!RzutnikBt.znany() || p.getBoolean("rzutnikPrzycisk", false)) return
        p.edit().putBoolean("rzutnikPrzycisk", true).apply()
        naGlownym {
            val u = Sterowanie.uklad
            if (u.mysz.none { it.k == listOf("@rzutnik") } && u.dodaj(Slot(listOf("@rzutnik")), false)) Sterowanie.zapiszUklad()
        }
    }

    // ---- obraz komputera na telewizorze z appką ----

    fun obrazOdswiez() {
        // obraz is replaced on every reply and becomes null on failure. Mode, quality and fps are
        // parsed from the raw reply text.
        Pilot.obok("GET", "/api/tv", null, cicho = true) { w ->
            val ok = w as? Wynik.Ok
            val j = ok?.json
            obraz = j
            if (ok == null || j == null) return@obok
            obrazTryb = EkranTvDane.tryb(ok.tresc) ?: "auto"
            jakosc = EkranTvDane.jakosc(ok.tresc) ?: "auto"
            fps = EkranTvDane.fps(ok.tresc) ?: 0
            val polaczony = j.optBoolean("polaczony", false)
            // For example ust {wl:false} with polaczony true gives false. Without ust it follows
            // polaczony.
            obrazLeci = j.optJSONObject("ust")?.optBoolean("wl", polaczony) ?: polaczony
            ekrany.clear()
            val lista = j.optJSONArray("ekrany")
            // Each screen name is cut to 40 characters.
            if (lista != null) for (i in 0 until lista.length()) {
                val e = lista.optJSONObject(i) ?: continue
                ekrany.add(EkranObrazu(e.optString("id"), e.optString("nazwa").take(40),
                    e.optBoolean("polaczony", false), EkranTvDane.leci(e)))
            }
            // Komputer bez listy ekranów podaje jeden telewizor wprost w odpowiedzi.
            else if (j.has("polaczony")) ekrany.add(EkranObrazu(j.optString("id"),
                j.optString("nazwa").take(40).ifEmpty { tr("Telewizor", "TV") }, polaczony, EkranTvDane.leci(j)))
        }
    }

    fun obrazPrzelacz() {
        // Toggles from the last state read, and shows the message before the computer replies.
        val wl = !obrazLeci
        obrazUstaw("wl", wl)
        Sterowanie.pokaz(if (wl) tr("Obraz na TV", "Picture on TV") else tr("Obraz z TV wyłączony", "Picture on TV off"))
    }

    /** Ustawia jedno pole obrazu (tryb, jakosc, fps, wl) i czyta stan od nowa. */
    fun obrazUstaw(klucz: String, wartosc: Any) {
        // Refreshes even on failure, so the screen shows the computer's real state.
        Pilot.obok("POST", "/api/tv/ustaw", JSONObject().put(klucz, wartosc), cicho = true) { w ->
            if (w !is Wynik.Ok) obrazInfo = tr("Komputer nie przyjął zmiany", "The computer didn't take the change")
            obrazOdswiez()
        }
    }

    fun obrazRozlacz(id: String) {
        // Refreshes whatever the reply.
        Pilot.obok("POST", "/api/tv/ustaw", JSONObject().put("rozlacz", id), cicho = true) { obrazOdswiez() }
    }

    /** Kod z telewizora (6 cyfr albo adres z #tv=): komputer mówi, z jakiego adresu kod czeka. */
    fun obrazKod(tresc: String) {
        // The first step sends pewny=false, so the computer only reports which address the code
        // waits at.
        val kod = TvDane.kodObrazu(tresc)
        if (kod == null) { obrazInfo = tr("To nie jest kod telewizora", "That's not a TV code"); return }
        obrazInfo = ""
        obrazNowy = true
        Pilot.obok("POST", "/api/tv/zatwierdz", JSONObject().put("kod", kod).put("pewny", false), cicho = true) { w ->
            val ip = (w as? Wynik.Ok)?.json?.optString("ip", "").orEmpty()
            // An Ok reply without an address is treated as an error. The address is cut to 45
            // characters.
            if (w is Wynik.Ok && ip.isNotEmpty()) { obrazKodCzeka = kod; obrazKodIp = ip.take(45) }
            else obrazInfo = obrazBlad(w)
        }
    }

    /**
     * The second step sends pewny=true. A cancel, or no pending code, just closes the new-TV
     * subsection.
     */
    fun obrazKodPotwierdz(tak: Boolean) {
        val kod = obrazKodCzeka
        obrazKodCzeka = ""
        obrazKodIp = ""
        if (!tak || kod.isEmpty()) { obrazNowy = false; return }
        Pilot.obok("POST", "/api/tv/zatwierdz", JSONObject().put("kod", kod).put("pewny", true), cicho = true) { w ->
            obrazNowy = false
            obrazInfo = if (w is Wynik.Ok) tr("Telewizor dodany", "TV added") else obrazBlad(w)
            obrazOdswiez()
        }
    }

    /**
     * Maps 409, 429 and 404 to specific messages. Any other Ok or Blad result gets the generic
     * message, and every other result counts as no answer.
     */
    private fun obrazBlad(w: Wynik): String = when {
        w is Wynik.Blad && w.kod == 409 -> tr("Komputer ma już 3 telewizory. Rozłącz jeden.", "The computer already has 3 TVs. Disconnect one.")
        w is Wynik.Blad && w.kod == 429 -> tr("Za dużo prób. Poczekaj minutę.", "Too many tries. Wait a minute.")
        w is Wynik.Blad && w.kod == 404 -> tr("Żaden telewizor nie czeka z tym kodem", "No TV is waiting with that code")
        w is Wynik.Ok || w is Wynik.Blad -> tr("Komputer nie dodał telewizora", "The computer didn't add the TV")
        else -> tr("Komputer nie odpowiada", "The computer doesn't answer")
    }
}

/** Głośność telewizora z suwaka trybu TV. */
object ZewTv {
    /**
     * Volume goes through klaw, so Android TV gets the ATV_Z_LG translation and LG gets the
     * pointer-socket button.
     */
    fun glosniej() = Tv.klaw("VOLUMEUP")
    fun ciszej() = Tv.klaw("VOLUMEDOWN")
}
