/*
 * Shows the computer's picture on a second presentation display (a TV). It watches displays to
 * offer one, starts EkranTvOkno there, and posts an ongoing notification whose actions are
 * broadcast to EkranTvAkcja. It also moves the computer's sound to the TV and back through the
 * /api/tv endpoints. The Compose state fields (dziala, panel, propozycja, klatki, jakosc) are what
 * the UI reads: wlacz sets dziala, and wylacz or zamkniete clear it. The target for returning
 * sound is kept in memory and in prefs, so sledz can finish returning it after the process has
 * died. Network calls run on threads started here, except paruj and odswiezJakosc, which block
 * their caller.
 */
package pl.fendavia.natywna

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException
import org.json.JSONObject
import pl.fendavia.lacze.EkranTvDane
import pl.fendavia.lacze.Wynik

/**
 * Komputer na telewizorze: obraz komputera na drugim ekranie (prezentacja),
 * powiadomienie z przyciskami i przełączanie dźwięku na telewizor.
 */
object EkranTv {
    private const val KANAL = "ekran_tv"
    private const val ID = 31
    const val AKCJA_WYLACZ = "pl.fendavia.natywna.EKRAN_TV_WYLACZ"
    const val AKCJA_KLATKI = "pl.fendavia.natywna.EKRAN_TV_KLATKI"
    const val AKCJA_JAKOSC = "pl.fendavia.natywna.EKRAN_TV_JAKOSC"
    private const val PREF_KLATKI = "ekran_klatki"
    const val SEJF_KLUCZ = "tv_ekran_klucz"

    // Dokąd oddać dźwięk przy wyłączaniu. Zapisane też w prefs, żeby po śmierci procesu
    // oddać go przy następnym starcie (dokonczDzwiek).
    private const val PREF_POWROT = "ekran_dzwiek_wroc"
    /**
     * When set, this process has already moved sound to the TV, so dzwiekNaTelewizor returns
     * early. przywrocDzwiek takes the value and clears it. It is volatile because worker threads
     * read and write it.
     */
    @Volatile private var dzwiekWroc: String? = null

    /**
     * The window currently shown on the TV. zamkniete compares by identity, so a close arriving
     * from an older window never clears a newer one.
     */
    @Volatile internal var okno: EkranTvOkno? = null
    /**
     * Display listener callbacks are delivered on the main looper, so their updates to propozycja
     * and odrzucony happen on the main thread.
     */
    private val glowny = Handler(Looper.getMainLooper())
    private var sluchacz: DisplayManager.DisplayListener? = null

    /** Czy nasz obraz właśnie leci na telewizor. */
    var dziala by mutableStateOf(false)
        private set

    /**
     * Set by przelacz when the picture is already running, instead of starting a second window.
     * wylacz resets it.
     */
    var panel by mutableStateOf(false)
    /** Ile klatek na sekundę idzie na telewizor. */
    var klatki by mutableStateOf(30)
        private set
    /** Jakość obrazu na telewizorze ("auto" albo inna), null gdy nie wiadomo. */
    var jakosc by mutableStateOf<String?>(null)
        private set

    /** Ekran, którego propozycję odrzucono; -1 gdy żaden. Po odłączeniu tego ekranu propozycja wraca. */
    private var odrzucony = -1

    /**
     * Stops repeated sledz calls from starting a second sound-return thread while one is still
     * running. It is cleared in that thread's finally block.
     */
    @Volatile private var dokanczam = false

    /** Id drugiego ekranu proponowanego do włączenia; null gdy nie ma czego proponować. */
    var propozycja by mutableStateOf<Int?>(null)
        private set

    /** Pierwszy włączony ekran prezentacji inny niż główny, albo null. */
    fun drugiEkran(ctx: Context): Display? {
        val dm = ctx.getSystemService(DisplayManager::class.java) ?: return null
        return dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull {
            // The main display and displays that are switched off are skipped. If several remain,
            // the first one listed wins.
            it.displayId != Display.DEFAULT_DISPLAY && it.state != Display.STATE_OFF
        }
    }

    fun przelacz(ctx: Context) {
        // When the picture is already running, this opens the panel and leaves the window alone.
        if (dziala) { panel = true; return }
        wlacz(ctx)
    }

    /** Uruchamia obraz komputera na drugim ekranie. true = wystartował. */
    fun wlacz(ctx: Context): Boolean {
        // The offer is cleared first, so it disappears even when starting fails.
        propozycja = null
        val ekran = drugiEkran(ctx)
        if (ekran == null) {
            Sterowanie.pokazRaz(tr("Brak telewizora", "No TV connected"), true)
            return false
        }
        // Starting needs both a login and a non-null Pilot.celEkranuTv(). Otherwise the code falls
        // through to the "No computer" message.
        if (Pilot.zalogowany && Pilot.celEkranuTv() != null) {
            val app = ctx.applicationContext
            try {
                val okno = Intent(app, EkranTvOkno::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                // setLaunchDisplayId places the activity on the TV display. If the start throws,
                // the user is told and dziala stays false.
                ctx.startActivity(okno, ActivityOptions.makeBasic().setLaunchDisplayId(ekran.displayId).toBundle())
            } catch (_: Exception) {
                Sterowanie.pokazRaz(tr("Telefon odmówił", "The phone refused"), true)
                return false
            }
            // dziala becomes true only after startActivity succeeded. The saved frame rate is
            // applied before the notification is built, so the notification shows the current
            // settings.
            dziala = true
            ustawKlatki(zapisaneKlatki())
            powiadomienie(app)
            Sterowanie.pokaz(tr("Komputer na TV", "Computer on TV"))
            return true
        }
        Sterowanie.pokazRaz(tr("Brak komputera", "No computer"), true)
        return false
    }

    fun wylacz(ctx: Context) {
        dziala = false
        panel = false
        // Nie proponuj od razu tego samego ekranu, z którego właśnie zeszliśmy.
        odrzucony = drugiEkran(ctx)?.displayId ?: -1
        propozycja = null
        // okno is cleared before zakoncz. Any zamkniete call the close triggers then finds okno
        // null and dziala false, so it does not repeat the cleanup.
        val o = okno
        okno = null
        o?.zakoncz()
        schowajPowiadomienie(ctx.applicationContext)
        przywrocDzwiek()
    }

    /**
     * Unlike wylacz, this does not set odrzucony, so the next sprawdz may offer the same display
     * again. Cleanup runs only when no window remains and the picture was still marked as running.
     */
    internal fun zamkniete(o: EkranTvOkno) {
        if (okno === o) okno = null
        if (okno == null && dziala) {
            dziala = false
            schowajPowiadomienie(o.applicationContext)
            przywrocDzwiek()
        }
    }

    /**
     * The listener is registered only once and keeps the application context from the first call.
     * Later calls only re-check the displays and possibly finish an earlier sound return.
     */
    fun sledz(ctx: Context) {
        val dm = ctx.getSystemService(DisplayManager::class.java) ?: return
        if (sluchacz == null) {
            val app = ctx.applicationContext
            val s = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(id: Int) {
                    sprawdz(app)
                }

                override fun onDisplayChanged(id: Int) {
                    sprawdz(app)
                }

                override fun onDisplayRemoved(id: Int) {
                    // Dropping the rejection when its display disappears means plugging the same
                    // TV in again offers it again.
                    if (propozycja == id) propozycja = null
                    if (odrzucony == id) odrzucony = -1
                }
            }
            sluchacz = s
            dm.registerDisplayListener(s, glowny)
        }
        sprawdz(ctx.applicationContext)
        dokonczDzwiek()
    }

    fun nieSledz(ctx: Context) {
        val s = sluchacz ?: return
        // Clearing sluchacz lets a later sledz register a fresh listener.
        sluchacz = null
        ctx.getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(s)
    }

    private fun sprawdz(ctx: Context) {
        val ekran = drugiEkran(ctx)
        // Example: display 5 is connected, the picture is not running and odrzucony is -1, so
        // propozycja becomes 5. After nie(), odrzucony is 5 and propozycja stays null until
        // display 5 is removed.
        propozycja = if (ekran != null && !dziala && ekran.displayId != odrzucony) ekran.displayId else null
    }

    fun nie() {
        // With no pending offer this resets odrzucony to -1.
        odrzucony = propozycja ?: -1
        propozycja = null
    }

    private fun powiadomienie(app: Context) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        // When Powiadomienie.mozna returns false, no notification is posted at all.
        if (!Powiadomienie.mozna(app)) return
        try {
            // The channel is created on every call. Creating a channel with an existing id only
            // updates its name and description, while importance, sound and vibration stay as
            // first set.
            val kanal = NotificationChannel(KANAL, tr("Komputer na TV", "Computer on TV"), NotificationManager.IMPORTANCE_LOW)
            kanal.description = tr("Obraz komputera na telewizorze: tu go wyłączysz",
                "The computer picture on the TV: turn it off here")
            kanal.setShowBadge(false)
            kanal.setSound(null, null)
            kanal.enableVibration(false)
            nm.createNotificationChannel(kanal)
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the new Intent.
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            val flagi = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val wylacz = PendingIntent.getBroadcast(app, 310,
                Intent(app, EkranTvAkcja::class.java).setAction(AKCJA_WYLACZ), flagi)
            val przelaczKlatki = PendingIntent.getBroadcast(app, 312,
                Intent(app, EkranTvAkcja::class.java).setAction(AKCJA_KLATKI), flagi)
            // The frame count comes from the saved prefs value, and the frame button offers the
            // other rate: with 30 saved it reads "60 frames", otherwise "30 frames".
            val ile = zapisaneKlatki()
            val jak = jakosc
            val ladny = EkranTvDane.ladny(jak)
            val przelaczJakosc = PendingIntent.getBroadcast(app, 313,
                Intent(app, EkranTvAkcja::class.java).setAction(AKCJA_JAKOSC), flagi)
            // Unknown quality adds no text. "auto" gets its own wording, and any other value is
            // described by EkranTvDane.ladny.
            val opisJakosci = when {
                jak == null -> ""
                jak == "auto" -> tr(", obraz auto", ", picture auto")
                ladny -> tr(", obraz ładniejszy", ", nicer picture")
                else -> tr(", obraz lżejszy", ", lighter picture")
            }
            val otworz = PendingIntent.getActivity(app, 311,
                Intent(app, Glowna::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP), flagi)
            val b = Notification.Builder(app, KANAL)
                .setSmallIcon(R.drawable.ic_powiadomienie)
                .setContentTitle(tr("Komputer na telewizorze", "Computer on the TV"))
                .setContentText(tr("Teraz $ile klatek na sekundę$opisJakosci. Stuknij „Wyłącz”, żeby przestać.",
                    "Now $ile frames per second$opisJakosci. Tap “Turn off” to stop."))
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).setContentIntent(otworz)
                .addAction(Notification.Action.Builder(null, tr("Wyłącz", "Turn off"), wylacz).build())
                .addAction(Notification.Action.Builder(null,
                    if (ile == 30) tr("60 klatek", "60 frames") else tr("30 klatek", "30 frames"), przelaczKlatki).build())
            // The quality button appears only once the quality is known, and its label offers the
            // opposite of the current one.
            if (jak != null) {
                b.addAction(Notification.Action.Builder(null,
                    if (ladny) tr("Lżej", "Lighter") else tr("Ładniej", "Nicer"), przelaczJakosc).build())
            }
            // Reusing the same ID replaces the existing notification, so each call just refreshes
            // its text and buttons.
            nm.notify(ID, b.build())
        } catch (_: RuntimeException) {}
    }

    private fun schowajPowiadomienie(app: Context) {
        try {
            app.getSystemService(NotificationManager::class.java)?.cancel(ID)
        } catch (_: Exception) {}
    }

    /** Paruje telefon z komputerem po /api/tv/ws i zwraca klucz ekranu TV. Rzuca [Nie] z powodem. */
    internal fun paruj(adres: String): String {
        // An address that EkranTvDane.cel cannot parse fails at once with a Nie.
        val cel = EkranTvDane.cel(adres) ?: throw Nie(tr("Zły adres komputera", "Bad computer address"))
        val ws = try {
            // Any failure while constructing the client is reported as "the computer doesn't
            // answer".
            TvWsKlient(cel.host, cel.port, cel.szyfr, "/api/tv/ws", 6000)
        } catch (_: Exception) {
            throw Nie(tr("Komputer nie odpowiada", "The computer doesn't answer"))
        }
        // Both references are written from the reader callback or the approval thread and are read
        // only after czytaj returns.
        val klucz = AtomicReference<String?>(null)
        val blad = AtomicReference<Nie?>(null)
        try {
            ws.wyslijTekst("{\"paruj\":true}")
            ws.czasCzytania(20000)
            ws.czytaj(object : TvWsKlient.Odbiorca {
                override fun tekst(t: String) {
                    // Each text message is checked for a pairing code and for a key independently,
                    // so one message may carry either or both.
                    val kod = EkranTvDane.kod(t)
                    if (kod != null) {
                        // Kod zatwierdzamy w tle, żeby nie blokować czytania gniazda.
                        Thread({
                            // Approval runs on its own thread. On failure it records a Nie and
                            // closes the socket so czytaj stops waiting. Refusals (odmowa) ask for
                            // a 60000 ms wait, and other failures ask for 5000 ms.
                            val w = Pilot.apiZTla("POST", "/api/tv/zatwierdz", 8000L,
                                JSONObject().put("kod", kod).put("pewny", true))
                            if (w !is Wynik.Ok) {
                                blad.set(Nie(opis(w), if (odmowa(w)) 60000L else 5000L))
                                ws.zamknij()
                            }
                        }, "ekran-tv-kod").start()
                    }
                    val k = EkranTvDane.klucz(t)
                    if (k != null) {
                        // A received key ends pairing by closing the socket, which makes czytaj
                        // return.
                        klucz.set(k)
                        ws.zamknij()
                    }
                }

                override fun binarna(dane: ByteArray, dl: Int) {}
            })
        } catch (_: Exception) {
        } finally {
            // The socket is closed on every path, even after the callbacks have already closed it.
            ws.zamknij()
        }
        // A key always wins, even if an approval error was recorded. Without a key, the recorded
        // error is thrown, or else a generic Nie with the default 5000 ms wait.
        return klucz.get() ?: throw (blad.get() ?: Nie(tr("Komputer nie sparował telefonu. Spróbuję jeszcze raz.",
            "The computer didn't pair the phone. Trying again.")))
    }

    /**
     * Example: Wynik.Blad with kod 409 counts as a refusal, so paruj asks the caller to wait 60000
     * ms.
     */
    private fun odmowa(w: Wynik?): Boolean =
        w is Wynik.ZlyPin || w is Wynik.Blokada || (w is Wynik.Blad && (w.kod == 409 || w.kod == 429))

    /**
     * The cases are checked in order. null and BrakSieci both fall through to "doesn't answer",
     * while any other failure means the computer didn't pair the phone.
     */
    private fun opis(w: Wynik?): String = when {
        w is Wynik.Blad && w.kod == 409 -> tr("Komputer ma już 3 telewizory. Rozłącz jeden w Ustawienia → Telewizor.",
            "The computer already has 3 TVs. Disconnect one in Settings → TV.")
        w is Wynik.Blad && w.kod == 429 -> tr("Za dużo prób. Poczekaj minutę.", "Too many tries. Wait a minute.")
        w is Wynik.ZlyPin || w is Wynik.Blokada -> tr("PIN nie działa. Połącz telefon z komputerem od nowa.",
            "The PIN doesn't work. Connect the phone again.")
        w != null && w !is Wynik.BrakSieci -> tr("Komputer nie sparował telefonu", "The computer didn't pair the phone")
        else -> tr("Komputer nie odpowiada", "The computer doesn't answer")
    }

    /** Przełącza dźwięk z komputera na telewizor i zapamiętuje, dokąd go potem oddać. */
    @Throws(JSONException::class)
    internal fun dzwiekNaTelewizor() {
        if (dzwiekWroc != null) return
        // A non-Ok reply returns quietly and leaves the sound where it is.
        val ok = Pilot.apiZTla("GET", "/api/tv", 6000L) as? Wynik.Ok ?: return
        val teraz = EkranTvDane.dzwiek(ok.tresc)
        // If sound is on the computer, it is switched and "komputer" is remembered only when the
        // switch succeeded. If it is already on the TV and prefs say an earlier process moved it,
        // that return is adopted without a request. Any other known state clears the saved return,
        // and an unknown state changes nothing.
        if (teraz == "komputer") {
            if (Pilot.apiZTla("POST", "/api/tv/ustaw", 6000L, JSONObject().put("dzwiek", "telewizor")) is Wynik.Ok) {
                dzwiekWroc = "komputer"
                pamietajPowrot("komputer")
            }
        } else if (teraz == "telewizor" && zapamietanyPowrot() == "komputer") {
            dzwiekWroc = "komputer"
        } else if (teraz != null) {
            pamietajPowrot(null)
        }
    }

    private fun przywrocDzwiek() {
        // Clearing before the thread starts means a second call does nothing. The prefs entry
        // still holds the target until a return succeeds, so dokonczDzwiek can retry later.
        val wroc = dzwiekWroc ?: return
        dzwiekWroc = null
        Thread({
            val ok = Pilot.apiZTla("GET", "/api/tv", 6000L) as? Wynik.Ok ?: return@Thread
            // If the sound is no longer on the TV, the user's newer choice is kept and the saved
            // return is only forgotten.
            if (EkranTvDane.dzwiek(ok.tresc) != "telewizor") {
                pamietajPowrot(null)
                return@Thread
            }
            if (Pilot.apiZTla("POST", "/api/tv/ustaw", 6000L, JSONObject().put("dzwiek", wroc)) is Wynik.Ok) {
                pamietajPowrot(null)
            }
        }, "ekran-tv-dzwiek").start()
    }

    internal fun zapisaneKlatki(): Int =
        try { EkranTvDane.klatkiTv(prefs().getInt(PREF_KLATKI, 30)) } catch (_: Exception) { 30 }

    private fun ustawKlatki(ile: Int) {
        klatki = ile
        TvKompObraz.pokazCoNs = EkranTvDane.pokazCoNs(ile)
    }

    internal fun odswiezJakosc() {
        // This runs on the caller's thread and returns without changes when the GET fails.
        val ok = Pilot.apiZTla("GET", "/api/tv", 6000L) as? Wynik.Ok ?: return
        jakosc = EkranTvDane.jakosc(ok.tresc)
        if (dziala) {
            try {
                powiadomienie(Sterowanie.kontekst().applicationContext)
            } catch (_: Exception) {}
        }
    }

    fun przelaczJakosc(ctx: Context) {
        wybierzJakosc(ctx, null)
    }

    /**
     * ladnie is passed to EkranTvDane.nowaJakosc, and przelaczJakosc passes null. auto=true
     * ignores ladnie and asks for "auto". When the new value equals the current one, no POST is
     * sent. A failed POST keeps jakosc at the value read from the computer.
     */
    fun wybierzJakosc(ctx: Context, ladnie: Boolean?, auto: Boolean = false) {
        val app = ctx.applicationContext
        Thread({
            val ok = Pilot.apiZTla("GET", "/api/tv", 6000L) as? Wynik.Ok ?: return@Thread
            val teraz = EkranTvDane.jakosc(ok.tresc) ?: return@Thread
            val nowa = if (auto) "auto" else EkranTvDane.nowaJakosc(teraz, ladnie)
            if (nowa == teraz) {
                jakosc = teraz
                return@Thread
            }
            val w = Pilot.apiZTla("POST", "/api/tv/ustaw", 6000L, JSONObject().put("jakosc", nowa))
            jakosc = if (w is Wynik.Ok) nowa else teraz
            if (dziala) powiadomienie(app)
        }, "ekran-tv-jakosc").start()
    }

    fun przelaczKlatki(ctx: Context) {
        // Example: with 30 saved the next rate is 60, and any other saved value gives 30.
        wybierzKlatki(ctx, if (zapisaneKlatki() == 30) 60 else 30)
    }

    fun wybierzKlatki(ctx: Context, ile: Int) {
        // The value passes through klatkiTv before saving, so prefs, klatki and the notification
        // all agree.
        val k = EkranTvDane.klatkiTv(ile)
        try {
            prefs().edit().putInt(PREF_KLATKI, k).apply()
        } catch (_: Exception) {}
        ustawKlatki(k)
        if (dziala) powiadomienie(ctx.applicationContext)
    }

    private fun prefs(): SharedPreferences =
        Sterowanie.kontekst().getSharedPreferences("tv", Context.MODE_PRIVATE)

    private fun zapamietanyPowrot(): String? =
        try { prefs().getString(PREF_POWROT, null) } catch (_: Exception) { null }

    private fun pamietajPowrot(d: String?) {
        try {
            val e = prefs().edit()
            // null removes the saved return instead of storing an empty value.
            if (d == null) e.remove(PREF_POWROT) else e.putString(PREF_POWROT, d)
            e.apply()
        } catch (_: Exception) {}
    }

    /** Oddaje dźwięk zapamiętany w prefs, jeśli poprzedni proces nie zdążył. */
    private fun dokonczDzwiek() {
        // Nothing runs while the picture is on, because the sound belongs to that session. It also
        // skips when a run is in progress, when the user is not logged in, or when nothing is
        // saved.
        if (dziala || dokanczam || !Pilot.zalogowany) return
        val wroc = zapamietanyPowrot() ?: return
        dokanczam = true
        Thread({
            try {
                val ok = Pilot.apiZTla("GET", "/api/tv", 6000L) as? Wynik.Ok ?: return@Thread
                // Checked again after the network call, because wlacz may have started the picture
                // in the meantime.
                if (dziala) return@Thread
                if (EkranTvDane.dzwiek(ok.tresc) != "telewizor") {
                    pamietajPowrot(null)
                    return@Thread
                }
                if (Pilot.apiZTla("POST", "/api/tv/ustaw", 6000L, JSONObject().put("dzwiek", wroc)) is Wynik.Ok) {
                    pamietajPowrot(null)
                }
            } finally {
                dokanczam = false
            }
        }, "ekran-tv-dzwiek").start()
    }

    /** Błąd z powodem do pokazania i czasem, po jakim można spróbować znowu. */
    class Nie(val tekst: String, val czekajMs: Long = 5000L) : Exception()
}
