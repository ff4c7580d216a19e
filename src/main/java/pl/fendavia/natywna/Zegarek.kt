/*
 * Connects a watch companion app to the computer API. Watch button presses enter through przycisk.
 * ZegarekLogika and ZegarekMenu turn them into slide, media, volume, mute, sleep or menu commands,
 * which run on background executors. Status text goes back to the watch as permission-restricted
 * broadcasts. Two debounced tasks, szybki and pozny, share one scheduled thread and both call
 * napisTeraz, which builds the current text from the menu, the presentation slide or the
 * computer's now-playing state. Settings are stored in the "opcje" preferences and mirrored into
 * Compose state. Nothing is sent until ustaw, przycisk, prezentacja or poStanie has stored appCtx.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.TerazGraLogika
import pl.fendavia.lacze.Wynik
import pl.fendavia.lacze.ZegarekLogika
import pl.fendavia.lacze.ZegarekMenu

object Zegarek {

    private const val OPCJA = "zegarek"

    private const val OPCJA_CICHY = "zegarekCichy"

    private const val OPCJA_CICHY_MY = "zegarekCichyMy"

    private const val OPCJA_SEN_PAUZA = "zegarekSenPauza"

    private const val OPCJA_SEN_USPIJ = "zegarekSenUspij"

    private const val OPCJA_MENU = "zegarekMenu"

    /**
     * Every outgoing broadcast is addressed only to this package, and maUprawnienie checks that
     * this package also holds UPRAWNIENIE.
     */
    const val PAKIET_GB = "nodomain.freeyourgadget.gadgetbridge.bober"

    const val AKCJA_NAPIS = "nodomain.freeyourgadget.gadgetbridge.bober.ZEGAREK_NAPIS"

    const val AKCJA_PRZYCISK = "pl.fendavia.natywna.ZEGAREK_PRZYCISK"

    /**
     * Receivers must hold this permission for sendBroadcast in wyslij to reach them; maUprawnienie
     * checks it on both sides.
     */
    const val UPRAWNIENIE = "pl.fendavia.natywna.permission.ZEGAREK"

    /**
     * Minimum spacing of state-driven refreshes in poStanie; it is also how long the menu is shown
     * before the expiry check.
     */
    private const val CO_ILE_GRA_MS = 10_000L

    /**
     * Fallback delay after which the watch's completion callback runs even if the action never
     * finishes.
     */
    private const val LIMIT_MS = 8_500L

    private val glowny = Handler(Looper.getMainLooper())

    /**
     * One daemon thread runs both debounced refreshes, so two napisTeraz runs never overlap.
     */
    private val zegar = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "pilot-zegarek").apply { isDaemon = true }
    }

    /**
     * Volume requests get their own serial thread, so a slow seek or menu command never delays
     * them.
     */
    private val glosWatek = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pilot-zegarek-gl").apply { isDaemon = true }
    }

    /**
     * Seek, mute, sleep and menu commands run here one at a time, because they block on the
     * network and on sleeps.
     */
    private val akcjeWatek = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pilot-zegarek-ak").apply { isDaemon = true }
    }

    /**
     * For this long after a volume press, glosDoNapisu leaves the volume out of the text, so an
     * old computer value can't overwrite the press.
     */
    private const val GLOS_CISZA_MS = 2_000L

    /**
     * A volume the computer accepted is trusted for this long instead of asking it again.
     */
    private const val GLOS_SWIEZA_MS = 3_000L

    private const val GLOS_NAPIS_MS = 900L

    /**
     * An identical text is sent again at most once per this interval, unless wymus forces it.
     */
    private const val POWTORKA_MS = 60_000L

    /**
     * Null until one of the entry points runs; napisTeraz does nothing while it is null.
     */
    @Volatile
    private var appCtx: Context? = null

    /**
     * Presentation mode switches both the button mapping and the text to slide information.
     */
    @Volatile
    private var wPrezentacji = false

    /**
     * Black-screen state tracked locally; a slide change clears it and the presentation text shows
     * it.
     */
    @Volatile
    private var czarny = false

    /**
     * Set by napisTeraz from the now-playing result and passed to ZegarekLogika.przycisk, so the
     * button mapping follows the type of media.
     */
    @Volatile
    private var wideo = false

    /**
     * Compose mirrors of the stored options, refreshed by wczytajUi and by each setter.
     */
    var wlaczonyUi by mutableStateOf(false)
    var cichyUi by mutableStateOf(false)
    var senPauzaUi by mutableStateOf(true)
    var senUspijUi by mutableStateOf(false)
    var menuUi: List<String> by mutableStateOf(ZegarekMenu.DOMYSLNE)

    private val menu = ZegarekMenu.Stan()

    /**
     * elapsedRealtime of the last press other than sleep, or -1 if there was none; senWolno
     * compares the sleep press against it.
     */
    @Volatile
    private var ostatniPrzycisk = -1L

    /**
     * Uptime of the last refresh triggered by poStanie, used for throttling.
     */
    private var ostatniaKontrola = 0L

    /**
     * glosCel holds the latest requested volume, or -1 when none is waiting; glosIle counts the
     * presses merged into it.
     */
    private val glosCel = AtomicInteger(-1)
    private val glosIle = AtomicInteger(0)

    /**
     * glosOst is the last volume the computer accepted (-1 if none), and glosCzas is when it was
     * accepted.
     */
    @Volatile
    private var glosOst = -1

    @Volatile
    private var glosCzas = 0L

    /**
     * Set when a volume send was skipped or failed, so the next text takes whatever value is
     * known, once.
     */
    private val glosSynchro = AtomicBoolean(false)

    @Volatile
    private var glosNacisk = 0L

    /**
     * Last volume shown on the watch; poStanie compares it with Pilot.glosnosc to spot changes
     * made elsewhere.
     */
    @Volatile
    private var glosWyslana = -1

    @Volatile
    private var ostatniNapis: ZegarekLogika.Napis? = null

    @Volatile
    private var ostatniCzas = 0L

    /**
     * One-shot flag, consumed by the next wyslijNapis, that bypasses duplicate suppression.
     */
    private val wymus = AtomicBoolean(false)

    /**
     * Master switch; it is off when nothing is stored.
     */
    fun wlaczony(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences("opcje", Context.MODE_PRIVATE).getBoolean(OPCJA, false)

    fun wczytajUi(ctx: Context) {
        val app = ctx.applicationContext
        wlaczonyUi = wlaczony(app)
        cichyUi = cichy(app)
        senPauzaUi = senPauza(app)
        senUspijUi = senUspij(app)
        menuUi = menuLista(app)
    }

    private fun opcje(ctx: Context) = ctx.applicationContext.getSharedPreferences("opcje", Context.MODE_PRIVATE)

    private fun cichy(ctx: Context) = opcje(ctx).getBoolean(OPCJA_CICHY, false)

    private fun senPauza(ctx: Context) = opcje(ctx).getBoolean(OPCJA_SEN_PAUZA, true)

    private fun senUspij(ctx: Context) = opcje(ctx).getBoolean(OPCJA_SEN_USPIJ, false)

    /**
     * ZegarekMenu.zZapisu receives null when no menu has been saved.
     */
    private fun menuLista(ctx: Context) = ZegarekMenu.zZapisu(opcje(ctx).getString(OPCJA_MENU, null))

    /**
     * The option is saved in every case, but the watch app is told at once only while the bridge
     * is enabled.
     */
    fun ustawCichy(ctx: Context, wl: Boolean) {
        val app = ctx.applicationContext
        opcje(app).edit().putBoolean(OPCJA_CICHY, wl).apply()
        cichyUi = wl
        if (!wlaczony(app)) return
        wyslij(app) { it.putExtra("cichy", wl) }
    }

    /**
     * Nothing is sent here; both options are read when a sleep press is handled.
     */
    fun ustawSen(ctx: Context, pauza: Boolean, uspij: Boolean) {
        opcje(ctx).edit().putBoolean(OPCJA_SEN_PAUZA, pauza).putBoolean(OPCJA_SEN_USPIJ, uspij).apply()
        senPauzaUi = pauza
        senUspijUi = uspij
    }

    /**
     * The UI state is rebuilt from the saved string, so it shows exactly what menuLista will read
     * back. The open menu is closed so menu.nr can't point into the old list.
     */
    fun ustawMenu(ctx: Context, ids: List<String>) {
        val zapis = ZegarekMenu.doZapisu(ids)
        opcje(ctx).edit().putString(OPCJA_MENU, zapis).apply()
        menuUi = ZegarekMenu.zZapisu(zapis)
        menu.zamknij()
    }

    /**
     * On API 33 and newer the flags overload of getPackageInfo is used; a missing package gives
     * false.
     */
    fun gbJest(ctx: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.packageManager.getPackageInfo(PAKIET_GB, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(PAKIET_GB, 0)
        }
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Gives false when no PowerManager is available.
     */
    fun tloWolne(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    }

    /**
     * Opens the per-app exemption request, and falls back to the general battery settings list
     * when no activity handles it. Non-activity contexts need NEW_TASK to start an activity.
     */
    fun zezwolNaTlo(ctx: Context) {
        val system = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + ctx.packageName)
        )
        if (ctx !is Activity) system.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(system)
        } catch (e: ActivityNotFoundException) {
            ustawieniaBaterii(ctx)
        }
    }

    /**
     * Does nothing when no screen handles the intent.
     */
    fun ustawieniaBaterii(ctx: Context) {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * True only while the app is off screen and battery optimisation still applies; it is used to
     * explain network failures.
     */
    private fun tloZablokowane(app: Context): Boolean = !Pilot.naEkranie && !tloWolne(app)

    /**
     * Both this app and the watch app must hold UPRAWNIENIE.
     */
    private fun maUprawnienie(ctx: Context): Boolean =
        ctx.checkSelfPermission(UPRAWNIENIE) == PackageManager.PERMISSION_GRANTED &&
            ctx.packageManager.checkPermission(UPRAWNIENIE, PAKIET_GB) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns null on success or a translated reason on failure; enabling needs the package and
     * the permission. Both directions save the switch, reset the text cache and menu, and tell the
     * watch app the mode.
     */
    fun ustaw(ctx: Context, wl: Boolean): String? {
        val app = ctx.applicationContext
        appCtx = app
        if (wl && !gbJest(app)) {
            return tr(
                "Nie ma tu appki Gadgetbridge Bober, a zegarek łączy się z komputerem właśnie przez nią.",
                "The Gadgetbridge Bober app is not on this phone, and the watch talks to the computer through it."
            )
        }
        if (wl && !maUprawnienie(app)) {
            return tr(
                "Gadgetbridge Bober ma inny podpis niż BoberRemote, więc te appki nie mogą ze sobą rozmawiać.",
                "Gadgetbridge Bober is signed differently from BoberRemote, so the two apps can't talk to each other."
            )
        }
        app.getSharedPreferences("opcje", Context.MODE_PRIVATE).edit().putBoolean(OPCJA, wl).apply()
        wlaczonyUi = wl
        // Clearing the cached text and sent volume makes the first text after the switch go out in
        // full.
        czarny = false
        ostatniNapis = null
        glosWyslana = -1
        glosSynchro.set(false)
        menu.zamknij()
        wyslij(app) { intent ->
            intent.putExtra("tryb_bober", wl)
            if (wl) intent.putExtra("cichy", cichy(app))
        }
        // Enabling also starts Pilot and forces an immediate refresh.
        if (wl) {
            Pilot.start(app, true)
            wymus.set(true)
            szybki.za(0)
        }
        return null
    }

    /**
     * The watch waits for koniec; raz makes sure it runs exactly once, whether called by the
     * action or by the LIMIT_MS timeout. When disabled or on the "prosty" profile, the watch app
     * is told to leave the mode.
     */
    internal fun przycisk(ctx: Context, nazwa: Any?, glos: Any?, koniec: () -> Unit) {
        val app = ctx.applicationContext
        appCtx = app
        if (!wlaczony(app) || Pilot.profil == "prosty") {
            wyslij(app) { it.putExtra("tryb_bober", false) }
            koniec()
            return
        }
        val p = ZegarekLogika.przycisk(nazwa, glos, wPrezentacji && Pilot.zalogowany, wideo)
        // An unmapped press or a non-string name simply releases the watch.
        if (p == null || nazwa !is String) {
            koniec()
            return
        }
        val raz = raz(koniec)
        // Let the watch go on even if the action never reports back.
        glowny.postDelayed({ raz() }, LIMIT_MS)
        Pilot.start(app, true)
        wymus.set(true)
        // A sleep press doesn't update the timestamp, so it can't reset its own guard in senWolno.
        if (p.akcja != ZegarekLogika.Akcja.SEN) ostatniPrzycisk = SystemClock.elapsedRealtime()

        val lista = menuLista(app)
        // The menu is allowed only when not presenting while logged in; the decision may ask for a
        // back step first.
        val decyzja = menu.przycisk(nazwa, SystemClock.uptimeMillis(), !(wPrezentacji && Pilot.zalogowany), lista)
        if (decyzja.najpierwWstecz) wstecz(app)
        when (decyzja.co) {
            ZegarekMenu.Stan.Co.POKAZ -> {
                raz()
                pokazMenu(CO_ILE_GRA_MS)
                return
            }
            ZegarekMenu.Stan.Co.POTWIERDZ -> {
                raz()
                pokazMenu(ZegarekMenu.POTWIERDZ_MS)
                return
            }
            ZegarekMenu.Stan.Co.ZAMKNIJ -> {
                raz()
                szybki.za(0)
                return
            }
            // The token records the menu state; 400 ms later poCzekaniu decides whether the wait
            // still stands, and only then is the back action sent.
            ZegarekMenu.Stan.Co.CZEKAJ -> {
                val token = menu.token
                raz()
                glowny.postDelayed({
                    if (menu.poCzekaniu(token)) wstecz(app)
                }, ZegarekMenu.PODWOJNE_MS)
                return
            }
            ZegarekMenu.Stan.Co.WYKONAJ -> {
                komenda(app, menu.wybrany, raz)
                return
            }
            ZegarekMenu.Stan.Co.ZWYKLY -> zwykly(app, p, raz)
        }
    }

    /**
     * Runs the "prev" mapping as an ordinary press, with a no-op completion.
     */
    private fun wstecz(app: Context) {
        val p = ZegarekLogika.przycisk("prev", null, wPrezentacji && Pilot.zalogowany, wideo) ?: return
        zwykly(app, p) {}
    }

    /**
     * Forces a refresh now, then checks again 100 ms after the display time. For 10_000 ms the
     * check comes at 10_100 ms, and if the menu is gone a forced refresh replaces its text.
     */
    private fun pokazMenu(ms: Long) {
        wymus.set(true)
        szybki.za(0)
        glowny.postDelayed({
            if (!menu.widac(SystemClock.uptimeMillis())) {
                wymus.set(true)
                szybki.za(0)
            }
        }, ms + 100)
    }

    /**
     * Slide actions update PrezStan at once and refresh after 150 ms; network actions run off the
     * caller's thread and release the watch when they finish.
     */
    private fun zwykly(app: Context, p: ZegarekLogika.Przycisk, raz: () -> Unit) {
        when (p.akcja) {
            ZegarekLogika.Akcja.SLAJD_DALEJ -> {
                czarny = false
                PrezStan.nastepny()
                raz()
                szybki.za(150)
            }
            ZegarekLogika.Akcja.SLAJD_WSTECZ -> {
                czarny = false
                PrezStan.poprzedni()
                raz()
                szybki.za(150)
            }
            ZegarekLogika.Akcja.CZARNY -> {
                czarny = !czarny
                PrezStan.czarny()
                raz()
                szybki.za(150)
            }
            ZegarekLogika.Akcja.GLOSNOSC -> glosnosc(app, p.glosnosc, raz)
            ZegarekLogika.Akcja.PAUZA -> polecenie(app, Polecenie.PAUZA, raz, 900)
            ZegarekLogika.Akcja.NASTEPNY -> polecenie(app, Polecenie.NASTEPNY, raz, 1_000, 3_000)
            ZegarekLogika.Akcja.POPRZEDNI -> polecenie(app, Polecenie.POPRZEDNI, raz, 1_000, 3_000)
            ZegarekLogika.Akcja.PRZOD, ZegarekLogika.Akcja.TYL -> akcjeWatek.execute {
                przewin(app, p.akcja)
                raz()
            }
            ZegarekLogika.Akcja.PATRZY -> {
                szybki.za(0, raz)
            }
            // Mute buttons are ignored unless the cichy option is on.
            ZegarekLogika.Akcja.CICHY_TAK, ZegarekLogika.Akcja.CICHY_NIE -> {
                if (!cichy(app)) {
                    raz()
                    return
                }
                akcjeWatek.execute {
                    trybCichy(app, p.akcja)
                    raz()
                }
            }
            // Sleep is rate-limited against the last other press through senWolno.
            ZegarekLogika.Akcja.SEN -> {
                if (!ZegarekLogika.senWolno(SystemClock.elapsedRealtime(), ostatniPrzycisk)) {
                    raz()
                    return
                }
                akcjeWatek.execute {
                    sen(app)
                    raz()
                }
            }
        }
    }

    /**
     * A 429 response is ignored; any other failure is shown on the watch, and success refreshes
     * after 900 ms.
     */
    private fun przewin(app: Context, a: ZegarekLogika.Akcja) {
        val ob = ZegarekLogika.cialoPrzewin(a) ?: return
        if (!czekajNaLacze()) return
        val wynik = Pilot.apiZTla("POST", "/api/teraz-gra", 5_000, ob)
        when {
            wynik is Wynik.Ok -> szybki.za(900)
            !(wynik is Wynik.Blad && wynik.kod == 429) -> bladNaZegarek(app, wynik)
        }
    }

    /**
     * OPCJA_CICHY_MY records whether this app did the muting. It goes into the request body and is
     * stored only after a successful reply.
     */
    private fun trybCichy(app: Context, a: ZegarekLogika.Akcja) {
        val myBylo = opcje(app).getBoolean(OPCJA_CICHY_MY, false)
        val ob = ZegarekLogika.cialoCichy(a, myBylo) ?: return
        if (!czekajNaLacze()) {
            bladNaZegarek(app, Wynik.BrakUstawien)
            return
        }
        val wynik = Pilot.apiZTla("POST", "/api/mute", 5_000, ob)
        when {
            wynik is Wynik.Ok -> {
                opcje(app).edit().putBoolean(OPCJA_CICHY_MY, a == ZegarekLogika.Akcja.CICHY_TAK).apply()
                glowny.post { Pilot.wyciszony = a == ZegarekLogika.Akcja.CICHY_TAK }
            }
            !(wynik is Wynik.Blad && wynik.kod == 429) -> bladNaZegarek(app, wynik)
        }
    }

    /**
     * Does nothing when both options are off or the route is TUNEL. Pause is sent only when
     * senPauzuj agrees, and there is a 1.5 s gap before the sleep command; the results of these
     * calls are not checked.
     */
    private fun sen(app: Context) {
        val pauza = senPauza(app)
        val uspij = senUspij(app)
        if (!pauza && !uspij) return
        if (!czekajNaLacze()) return
        if (Pilot.droga == Droga.TUNEL) return
        if (pauza) {
            val stan = Pilot.apiZTla("GET", "/api/teraz-gra", 4_000)
            if (ZegarekLogika.senPauzuj(stan)) {
                Pilot.apiZTla("POST", "/api/input", 5_000, cialoPolecenia(Polecenie.PAUZA))
            }
        }
        if (uspij) {
            Thread.sleep(ZegarekMenu.SEN_USPIJ_MS)
            Pilot.apiZTla("POST", "/api/komputer", 5_000, JSONObject().put("akcja", "uspij"))
        }
        wymus.set(true)
        szybki.za(900)
    }

    /**
     * Runs the item's tasks in order and stops at the first failure. POST paths must be in
     * ZegarekMenu.SCIEZKI, and a toggle first reads /api/state to build its request. The result
     * text stays for 3 s before the next refresh.
     */
    private fun komenda(app: Context, id: String?, raz: () -> Unit) {
        val k = id?.let { ZegarekMenu.znajdz(it) }
        val zadania = id?.let { ZegarekMenu.zadania(it) }
        if (k == null || zadania == null) {
            raz()
            szybki.za(0)
            return
        }
        akcjeWatek.execute {
            var ok = czekajNaLacze()
            for (z in zadania) {
                if (!ok) break
                when (z) {
                    is ZegarekMenu.Zadanie.Czekaj -> Thread.sleep(z.ms.toLong())
                    is ZegarekMenu.Zadanie.Post ->
                        if (z.sciezka !in ZegarekMenu.SCIEZKI ||
                            Pilot.apiZTla("POST", z.sciezka, 6_000, z.cialo) !is Wynik.Ok
                        ) ok = false
                    is ZegarekMenu.Zadanie.Przelacz -> {
                        val st = Pilot.apiZTla("GET", "/api/state", 4_000) as? Wynik.Ok
                        val pp = st?.let { ZegarekMenu.przelacz(z.co, it.tresc) }
                        ok = pp != null && pp.sciezka in ZegarekMenu.SCIEZKI &&
                            Pilot.apiZTla("POST", pp.sciezka, 6_000, pp.cialo) is Wynik.Ok
                    }
                }
            }
            raz()
            wymus.set(true)
            wyslijNapis(app, ZegarekMenu.napisPo(k, ok))
            szybki.za(3_000)
        }
    }

    /**
     * On success the text refreshes after poMs and, if poznoMs is set, again through pozny, so
     * later szybki calls can't cancel the second one. For NASTEPNY that means refreshes at 1 s and
     * 3 s.
     */
    private fun polecenie(app: Context, p: Polecenie, koniec: () -> Unit, poMs: Long, poznoMs: Long = 0) {
        Pilot.wTle(app, p) { wynik ->
            val ok = wynik is Wynik.Ok
            if (!ok) bladNaZegarek(app, wynik)
            koniec()
            if (ok) {
                szybki.za(poMs)
                if (poznoMs > 0) pozny.za(poznoMs)
            }
        }
    }

    /**
     * Presses are merged. If 30, 35 and 40 arrive before the worker starts, the first task takes
     * cel=40 and ile=3, and the later tasks find -1, so they only release the watch and refresh.
     */
    private fun glosnosc(app: Context, v: Int, koniec: () -> Unit) {
        glosIle.incrementAndGet()
        glosCel.set(v)
        glosNacisk = SystemClock.uptimeMillis()
        glosWatek.execute {
            // Only the latest requested value is sent; presses queued meanwhile are merged.
            val cel = glosCel.getAndSet(-1)
            val ile = glosIle.getAndSet(0)
            // -1 means an earlier queued task already took the value.
            if (cel >= 0) {
                val znana = if (!czekajNaLacze()) null else znanaGlosnosc()
                // When glosnoscWolno refuses, nothing is sent, but the next text is forced to show
                // the real level.
                if (!ZegarekLogika.glosnoscWolno(cel, znana, ile)) {
                    glosSynchro.set(true)
                    wymus.set(true)
                } else {
                    val wynik = Pilot.apiZTla(
                        "POST", "/api/volume", 5_000, JSONObject().put("value", cel)
                    )
                    when {
                        wynik is Wynik.Ok -> {
                            glosOst = cel
                            glosCzas = SystemClock.uptimeMillis()
                            glowny.post { Pilot.glosnosc = cel }
                        }
                        else -> {
                            glosSynchro.set(true)
                            if (!(wynik is Wynik.Blad && wynik.kod == 429)) bladNaZegarek(app, wynik)
                        }
                    }
                }
            }
            koniec()
            szybki.za(GLOS_NAPIS_MS)
        }
    }

    /**
     * Uses the accepted value if it is less than 3 s old; otherwise asks the computer, which gives
     * null on failure.
     */
    private fun znanaGlosnosc(): Int? {
        if (glosOst >= 0 && SystemClock.uptimeMillis() - glosCzas < GLOS_SWIEZA_MS) return glosOst
        val stan = Pilot.apiZTla("GET", "/api/state", 4_000) as? Wynik.Ok
        return stan?.let { ZegarekLogika.glosnoscZeStanu(it.tresc) }
    }

    /**
     * Always records the mode, but refreshes only while the bridge is enabled.
     */
    fun prezentacja(ctx: Context, wl: Boolean) {
        wPrezentacji = wl
        czarny = false
        if (!wlaczony(ctx)) return
        appCtx = ctx.applicationContext
        wymus.set(true)
        szybki.za(0)
    }

    /**
     * Refreshes at once when presenting, or when Pilot's volume differs from the last one sent.
     * Otherwise it refreshes at most every 10 s: a call 4 s after the previous check is dropped.
     */
    fun poStanie(ctx: Context) {
        if (!wlaczony(ctx)) return
        appCtx = ctx.applicationContext
        val teraz = SystemClock.uptimeMillis()
        val glos = Pilot.glosnosc
        val nieznanaZmiana = !wPrezentacji && glos != null && glos != glosWyslana
        if (!wPrezentacji && !nieznanaZmiana && teraz - ostatniaKontrola < CO_ILE_GRA_MS) return
        ostatniaKontrola = teraz
        szybki.za(0)
    }

    /**
     * Both tasks do the same work; the second exists so a delayed refresh survives rescheduling of
     * the first.
     */
    private val szybki = Odroczone(zegar) { napisTeraz() }

    private val pozny = Odroczone(zegar) { napisTeraz() }

    /**
     * Priority order: visible menu, then presentation slide, then now-playing. A menu whose index
     * no longer finds an item is closed and the next source is used.
     */
    private fun napisTeraz() {
        val app = appCtx ?: return
        if (!wlaczony(app)) return
        if (!(wPrezentacji && Pilot.zalogowany)) {
            if (menu.widac(SystemClock.uptimeMillis())) {
                val ids = menuLista(app)
                val k = ids.getOrNull(menu.nr)?.let { ZegarekMenu.znajdz(it) }
                if (k != null) {
                    wyslijNapis(
                        app,
                        if (menu.potwierdza == k.id) ZegarekMenu.napisPotwierdz(k)
                        else ZegarekMenu.napis(k, menu.nr, ids.size)
                    )
                    return
                }
                menu.zamknij()
            }
        }
        if (wPrezentacji) {
            wyslijNapis(app, ZegarekLogika.napisPrezentacji(PrezStan.slajd, czarny, glosDoNapisu(Pilot.glosnosc)))
            return
        }
        // If fetching the state fails, only a network failure while background access is blocked
        // is reported; everything else stays silent.
        if (!czekajNaLacze()) return
        val stan = Pilot.apiZTla("GET", "/api/state", 4_000)
        val staneOk = stan as? Wynik.Ok
        if (staneOk == null) {
            when {
                stan is Wynik.BrakSieci && tloZablokowane(app) -> bladNaZegarek(app, stan)
                else -> Unit
            }
            return
        }
        val sieci = Pilot.droga == Droga.TUNEL
        val gra = Pilot.apiZTla("GET", "/api/teraz-gra", 4_000)
        // Stops when the now-playing result describes a connection problem.
        if (ZegarekLogika.opisPolaczenia(gra) != null) return
        wideo = ZegarekLogika.wideo((gra as? Wynik.Ok)?.let { TerazGraLogika.czytaj(it.tresc) })
        val glos = glosDoNapisu(ZegarekLogika.glosnoscZeStanu(staneOk.tresc))
        ZegarekLogika.napisZWyniku(gra, glos, sieci)?.let { wyslijNapis(app, it) }
    }

    /**
     * Gives null (no volume in the text) while a request is waiting or within 2 s of a press.
     * After a failed or skipped send it uses the first known value once. Press at 0 and acceptance
     * at 500: at 1500 it gives null, at 2500 glosOst, at 4000 the computer's value.
     */
    private fun glosDoNapisu(zKomputera: Int?): Int? {
        val teraz = SystemClock.uptimeMillis()
        if (glosCel.get() >= 0) return null
        if (glosSynchro.get()) {
            val v = zKomputera ?: glosOst.takeIf { it >= 0 }
            if (v != null) {
                glosSynchro.set(false)
                return v
            }
            return null
        }
        if (teraz - glosNacisk < GLOS_CISZA_MS) return null
        if (glosOst >= 0 && teraz - glosCzas < GLOS_SWIEZA_MS) return glosOst
        return zKomputera
    }

    /**
     * Forced, so a repeated identical error is still shown; unknown failures get a generic text.
     */
    private fun bladNaZegarek(app: Context, w: Wynik?) {
        wymus.set(true)
        val komunikat = ZegarekLogika.opisPolaczenia(w, w is Wynik.BrakSieci && tloZablokowane(app))
            ?: tr("nie udało się", "didn't work")
        wyslijNapis(app, ZegarekLogika.napisBledu(komunikat, null))
    }

    // Waits up to about two seconds for the connection to become ready.
    private fun czekajNaLacze(): Boolean {
        var ile = 0
        // Checks in 50 ms steps, at most 40 sleeps; the final read decides, so readiness that
        // arrives late still counts.
        while (!Pilot.laczeGotowe && ile++ < 40) Thread.sleep(50)
        return Pilot.laczeGotowe
    }

    /**
     * wymus is consumed on every call, sent or not. A text equal to the last one within
     * POWTORKA_MS is dropped.
     */
    private fun wyslijNapis(app: Context, n: ZegarekLogika.Napis) {
        val teraz = SystemClock.uptimeMillis()
        val wymuszone = wymus.getAndSet(false)
        if (!wymuszone && n == ostatniNapis && teraz - ostatniCzas < POWTORKA_MS) return
        ostatniNapis = n
        ostatniCzas = teraz
        n.glosnosc?.let { glosWyslana = it }
        wyslij(app) { intent ->
            intent.putExtra("tytul", n.tytul)
            intent.putExtra("wykonawca", n.wykonawca)
            n.gra?.let { intent.putExtra("gra", it) }
            n.glosnosc?.let { intent.putExtra("glosnosc", it) }
        }
    }

    /**
     * Each broadcast names the package explicitly, uses the foreground flag and requires
     * UPRAWNIENIE; send failures are ignored.
     */
    private fun wyslij(app: Context, pola: (Intent) -> Unit) {
        val intent = Intent(AKCJA_NAPIS).setPackage(PAKIET_GB).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        pola(intent)
        try {
            app.sendBroadcast(intent, UPRAWNIENIE)
        } catch (e: Exception) {
        }
    }

    // Wraps f so that it runs at most once.
    private fun raz(f: () -> Unit): () -> Unit {
        val ab = AtomicBoolean(false)
        // compareAndSet lets only one of the racing callers, the timeout or the worker, run f.
        return { if (ab.compareAndSet(false, true)) f() }
    }

    // Debounced task: each call replaces the pending run; queued callbacks run after it.
    private class Odroczone(private val watek: ScheduledExecutorService, private val praca: () -> Unit) {
        /**
         * The pending run, if any; only accessed under the object's lock.
         */
        private var plan: ScheduledFuture<*>? = null
        private val potem = ArrayList<() -> Unit>()

        @Synchronized
        fun za(ms: Long, potem: (() -> Unit)? = null) {
            // cancel(false) doesn't interrupt a run already in progress. Callbacks queued for a
            // cancelled run stay in the list and run after the next one.
            plan?.cancel(false)
            if (potem != null) this.potem.add(potem)
            plan = watek.schedule({
                try {
                    praca()
                } catch (e: Exception) {
                }
                // Callbacks run even if praca threw.
                for (p in zabierz()) p()
            }, ms, TimeUnit.MILLISECONDS)
        }

        /**
         * Snapshots and clears the list under the lock, so each callback runs once.
         */
        @Synchronized
        private fun zabierz(): List<() -> Unit> = potem.toList().also { potem.clear() }
    }
}
