/*
 * Keeps process-wide state for controlling a computer from the phone. It builds the connection
 * object on a background thread, exposes Compose state that the screens read, and sends every
 * request to the computer through dedicated executors. Public methods queue work on one of several
 * threads: network and state, ordered input, a small pool, the mirror or files. Their Wynik
 * results pass through obsluz, which turns lost access into a logout and rate-limit answers into a
 * wait deadline. Every state change is posted back to the main thread. start must run first; until
 * its task assigns lacze, most methods do nothing or return null.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BombKanal
import pl.fendavia.lacze.DeskKanal
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.DyktKanal
import pl.fendavia.lacze.DzwiekKanal
import pl.fendavia.lacze.Edycja
import pl.fendavia.lacze.Kursor
import pl.fendavia.lacze.KursorPola
import pl.fendavia.lacze.Lacze
import pl.fendavia.lacze.Lustro
import pl.fendavia.lacze.PaczkaEdycji
import pl.fendavia.lacze.PulpitSesja
import pl.fendavia.lacze.RysujKanal
import pl.fendavia.lacze.SkokiKanal
import pl.fendavia.lacze.SpiewKanal
import pl.fendavia.lacze.Transfer
import pl.fendavia.lacze.Wynik

// Jeden mózg dla całej aplikacji: Lacze, szukanie komputerów i stan ekranu.
// Żyje w procesie, nie w oknie.
object Pilot {
    /**
     * Application context stored by start. It stays null until then, so otworzPulpit returns its
     * "still starting" text and poZmianieLogowania skips the notification refresh.
     */
    private var appCtx: Context? = null
    // Do kiedy (elapsedRealtime) komputer każe czekać po zbyt wielu próbach.
    @Volatile private var blokadaDo: Long = 0L
    // Jak długo (ms) łączenie spoza domu czeka na odpowiedź komputera na pytanie „Zezwolić?”.
    private const val SPOZA_CZEKA_MS = 120_000L

    /**
     * Assigned only inside start's task on the tlo thread. Callers on other threads can arrive
     * before that, which is why almost every method checks isInitialized first.
     */
    internal lateinit var lacze: Lacze
    /**
     * Built from lacze right after it. The poZmianie hook closes it whenever lacze reports a
     * change.
     */
    private lateinit var kursor: Kursor
    /**
     * Created in start's task and null before that, so every start and stop of the scanner goes
     * through a safe call.
     */
    private var szukanie: Szukanie? = null
    /**
     * Non-null exactly while the window is visible: widoczna sets it and schowana cancels and
     * clears it. naEkranie reads it.
     */
    private var tykanie: ScheduledFuture<*>? = null
    /**
     * Makes start run its body once, whether it is called from the window or from wTle. tyk also
     * returns early while this is false.
     */
    private var uruchomiony = false

    /**
     * When set, it is put at the head of komputery every time the scanner delivers a new list.
     */
    var testowy: Komputer? = null

    /**
     * Filled from lacze at start and after pairing. It is cleared after a password login in
     * zaloguj and by odNowa.
     */
    var nazwaKomputera by mutableStateOf("")

    // Komputer z listy wybrany do wpisania kodu.
    var wybrany: Komputer? by mutableStateOf(null)
    /**
     * Hint shown on the code screen. polacz, wpiszKod and naEkran set or clear it.
     */
    var kodInfo by mutableStateOf("")

    // Adres, dla którego użytkownik już raz zobaczył ostrzeżenie o innym
    // komputerze; kolejna próba parowania z nim idzie ze zgodą.
    private var zgodaNa: String = ""

    // Stan czytany przez ekran; zmieniany tylko na głównym wątku.
    var gotowy by mutableStateOf(false)
    /**
     * True when lacze holds a PIN. Every change is followed by poZmianieLogowania so the
     * notification matches.
     */
    var zalogowany by mutableStateOf(false)
    /**
     * Also works as a guard: zaloguj, wyslijKod, kodQr, wyslijKodSpoza, paruj and parujPotwierdz
     * return early while it is true. Each result path clears it on the main thread.
     */
    var trwa by mutableStateOf(false)        // trwa logowanie lub parowanie
    /**
     * Error or hint text for the user. Most actions clear it before they start.
     */
    var komunikat by mutableStateOf("")
    var adresZapisany by mutableStateOf("")
    /**
     * Keeps what the user typed in zaloguj, so the form can show it again after a failure.
     */
    var adresWpisany by mutableStateOf("")
    var skanerNieDziala by mutableStateOf(false)
    var skanerInfo by mutableStateOf("")

    // Wersja i profil z /api/state.
    var wersja by mutableStateOf("")
    /**
     * Cut to 20 characters in przyjmijStan. Every second tick passes it to BlokadaWin.pytac.
     */
    var profil by mutableStateOf("")
    /**
     * Holds "Połączono" after a good state reply and error text from obsluz otherwise. rozlacz and
     * odNowa clear it.
     */
    var polaczenie by mutableStateOf("")
    // Którędy idzie telefon (dom czy tunel) i czy ma klucz parowania.
    var droga by mutableStateOf(Droga.DOM)
    /**
     * Together with droga and opisDrogi, rewritten by odswiezDroge on every tick and after each
     * pairing or network change.
     */
    var maKlucz by mutableStateOf(false)
    /**
     * One of three texts chosen in odswiezDroge.
     */
    var opisDrogi by mutableStateOf("")
    // Stan bloku „Poza domem”: tekst i adres do potwierdzenia.
    var parowanie by mutableStateOf("")
    /**
     * Non-empty only after paruj received an address to confirm. parujAnuluj and parujPotwierdz
     * clear it.
     */
    var parowanieAdres by mutableStateOf("")
    /**
     * Mirrors kursor.gotowy() through odswiezDroge. schowana forces it to false.
     */
    var padGotowy by mutableStateOf(false)

    // Wartości z komputera. Null, gdy komputer ich nie obsługuje.
    var glosnosc: Int? by mutableStateOf(null)
    /**
     * Null unless the state reply has brightness_supported set to true. A missing key counts as
     * unsupported here, while for volume a missing key counts as supported.
     */
    var jasnosc: Int? by mutableStateOf(null)
    /**
     * Falls back to 0 when the reply has no number for warmth.
     */
    var cieplo: Int by mutableStateOf(0)
    var tekstRozm: Int by mutableStateOf(0)
    /**
     * True only when the reply has muted equal to true.
     */
    var wyciszony by mutableStateOf(false)

    // Co pokazuje okno.
    var ekran by mutableStateOf("wybor")
    /**
     * Rebuilt on the main thread from scanner results and used by wpiszKod to decide how many
     * computers are known.
     */
    val komputery = mutableStateListOf<Komputer>()

    /**
     * Handler on the main looper used by naGlownym. All Compose state written from worker threads
     * goes through it.
     */
    private val glowny = Handler(Looper.getMainLooper())
    // Osobne kolejki: sieć i stan, wejście (komendy po kolei), mała pula dla
    // pozostałych zapytań i zegar tyku. Wątki demonowe nie blokują wyjścia
    // aplikacji.
    private val tlo = Executors.newSingleThreadExecutor { r -> Thread(r, "pilot-siec").apply { isDaemon = true } }
    /**
     * A single thread, so input commands reach the computer in the order they were issued.
     * poKolejce relies on this ordering.
     */
    private val wej = Executors.newSingleThreadExecutor { r -> Thread(r, "pilot-wej").apply { isDaemon = true } }
    /**
     * Three threads for independent queries such as text-field reads, brightness, byte downloads
     * and route measurement. Up to three of them run at once without waiting behind input.
     */
    private val pula = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "pilot-pula").apply { isDaemon = true }
    }
    /**
     * Runs only tyk. A fixed delay means a slow tick pushes the next one back instead of
     * overlapping it.
     */
    private val zegarek = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "pilot-tyk").apply { isDaemon = true }
    }
    /**
     * Never reset. With one tick per second, the modulo-5 branch fires on ticks 5, 10, 15 and the
     * modulo-2 branch on ticks 2, 4, 6, so tick 10 runs both.
     */
    private var licznik = 0                       // co który tyk co robić

    /**
     * Status text during pairing from away. It is cleared when the polling in wyslijKodSpoza ends.
     */
    var spozaInfo by mutableStateOf("")

    // Ile komend jest w drodze do komputera oraz czas zakończenia ostatniej.
    val wDrodze = AtomicInteger(0)
    @Volatile var ostWysMs: Long = 0L
        private set

    /**
     * Own thread, so mirror requests with their 10-second limit never hold up input or the pool.
     */
    private val lustrzany = Executors.newSingleThreadExecutor { r -> Thread(r, "pilot-lustro").apply { isDaemon = true } }
    /**
     * File transfers run one at a time here, each with a 1,800,000 ms (30-minute) limit.
     */
    private val plikowy = Executors.newSingleThreadExecutor { r -> Thread(r, "pilot-pliki").apply { isDaemon = true } }

    /**
     * Reads the computer's text-field state once on the pool. Before lacze exists the callback
     * still runs, with Blad(0, ""). Quiet handling hides a plain Blad from polaczenie, but ZlyPin
     * and Blokada still go through obsluz.
     */
    fun poleRaz(wynik: (Wynik) -> Unit) {
        pula.execute {
            val odp = if (::lacze.isInitialized) lacze.api("GET", "/api/tekst-pola") else Wynik.Blad(0, "")
            obsluz(odp, cicho = true)
            naGlownym { wynik(odp) }
        }
    }

    /**
     * Same pattern as poleRaz, on the click endpoint of the text field.
     */
    fun klikWPolu(wynik: (Wynik) -> Unit) {
        pula.execute {
            val odp = if (::lacze.isInitialized) lacze.api("GET", "/api/tekst-pola/klik") else Wynik.Blad(0, "")
            obsluz(odp, cicho = true)
            naGlownym { wynik(odp) }
        }
    }

    /**
     * Fire and forget: no callback, and nothing happens before lacze exists. The request gets a
     * 5-second limit.
     */
    fun szukajPola() {
        pula.execute {
            if (::lacze.isInitialized) obsluz(lacze.api("POST", "/api/tekst-pola/szukaj", limitMs = 5000L), cicho = true)
        }
    }

    /**
     * Builds the path with Lustro.sciezka(mam). The callback always runs, with Blad(0, "") while
     * lacze is missing.
     */
    fun lustro(mam: String?, wynik: (Wynik) -> Unit) {
        lustrzany.execute {
            val odp = if (::lacze.isInitialized) lacze.api("GET", Lustro.sciezka(mam), null, Lustro.LIMIT_MS) else Wynik.Blad(0, "")
            obsluz(odp, cicho = true)
            naGlownym { wynik(odp) }
        }
    }

    /**
     * The counter goes up before the task is queued, so readers of wDrodze see the pending send at
     * once. poWysylce in finally lowers it even when lacze is missing or the batch is empty.
     */
    fun wyslijEdycje(paczka: PaczkaEdycji) {
        wDrodze.incrementAndGet()
        wej.execute {
            try {
                if (!::lacze.isInitialized) return@execute
                // The steps are taken when this task's turn comes on the input thread, not when it
                // was queued.
                val kroki = paczka.zabierz()
                if (kroki.isEmpty()) return@execute
                // Each body Edycja.wyslij hands over goes out as POST /api/input with an 8-second
                // limit.
                obsluz(Edycja.wyslij(kroki) { cialo -> lacze.api("POST", "/api/input", cialo, 8000L) })
            } finally {
                poWysylce()
            }
        }
    }

    /**
     * Moves the computer's caret to match cel. It first tries setting the cursor directly and
     * falls back to arrow keystrokes.
     */
    fun wyslijKursor(cel: Pole.Cel) {
        wDrodze.incrementAndGet()
        wej.execute {
            try {
                if (!::lacze.isInitialized) return@execute
                val (kasuj, skok) = cel.zabierz()
                var k0 = cel.k0
                var z0 = cel.z0
                val stanKomp = Pole.stanKomp
                // Kursor ustawiany wprost, gdy komputer zna to samo pole.
                val cialo = if (Pole.kursorWprost != false && !Tv.tryb && stanKomp != null && stanKomp.tekst == cel.t) {
                    KursorPola.cialo(kasuj, skok, stanKomp.skrot)
                } else null
                if (cialo != null) {
                    val odp = lacze.api("POST", "/api/tekst-pola/kursor", cialo, 4000L)
                    // Success marks the direct route as supported. It also copies the returned
                    // field state both on this thread and on the main thread.
                    if (odp is Wynik.Ok) {
                        Pole.kursorWprost = true
                        val wynikPola = KursorPola.odpowiedz(odp.json)
                        val pole = wynikPola.stan as? Lustro.Odp.Pole
                        if (pole != null) {
                            Pole.stanZWatku(pole)
                            naGlownym { Pole.zLustra(pole) }
                        }
                        // If the computer did not set the cursor, the arrows start from its
                        // reported selection instead of the phone's. Example: a=3 and b=7 give
                        // k0=7 and z0=(3,7), while a=b=5 gives k0=5 and z0=null.
                        if (wynikPola.ustawiono) return@execute
                        if (pole != null && pole.znany && pole.tekst == cel.t) {
                            k0 = pole.b
                            z0 = if (pole.b > pole.a) pole.a to pole.b else null
                        }
                    } else if (odp is Wynik.Blad) {
                        // Only 404 or 405 turns the direct route off for later calls. Other error
                        // codes fall through to arrows just this once.
                        if (odp.kod == 404 || odp.kod == 405) Pole.kursorWprost = false
                    } else {
                        // Results that are neither Ok nor Blad, such as no network or a bad PIN,
                        // are handled here and no arrows are sent.
                        obsluz(odp)
                        return@execute
                    }
                }
                // Inaczej kursor idzie strzałkami.
                val kroki = KursorPola.strzalkami(cel.t, k0, z0?.first, z0?.second, kasuj, skok)
                if (kroki.isNotEmpty()) {
                    obsluz(Edycja.wyslij(kroki) { c -> lacze.api("POST", "/api/input", c, 8000L) })
                }
            } finally {
                poWysylce()
            }
        }
    }

    /**
     * General request on the pool. With no limit given, /api/brightness gets 6000 ms and every
     * other path 8000 ms. Unlike poleRaz, it returns without calling wynik while lacze is missing.
     */
    fun obok(
        metoda: String, sciezka: String, cialo: JSONObject?, limitMs: Long = 0L,
        cicho: Boolean = false, wynik: (Wynik) -> Unit
    ) {
        pula.execute {
            if (!::lacze.isInitialized) return@execute
            val limit = if (limitMs > 0) limitMs else if (sciezka == "/api/brightness") 6000L else 8000L
            val odp = lacze.api(metoda, sciezka, cialo, limit)
            obsluz(odp, cicho = cicho)
            naGlownym { wynik(odp) }
        }
    }

    // Zapytanie na wątku wołającego. Null, gdy Lacze jeszcze nie gotowe albo
    // trwa blokada po zbyt wielu próbach.
    fun apiTutaj(metoda: String, sciezka: String, limitMs: Long, cialo: JSONObject? = null): Wynik? =
        if (!::lacze.isInitialized || SystemClock.elapsedRealtime() < blokadaDo) null
        else lacze.api(metoda, sciezka, cialo, limitMs)

    // Jak powyżej, ale wynik przechodzi też przez cichą obsługę błędów.
    fun apiZTla(metoda: String, sciezka: String, limitMs: Long, cialo: JSONObject? = null): Wynik? {
        // A null from apiTutaj passes straight through and skips obsluz.
        val w = apiTutaj(metoda, sciezka, limitMs, cialo) ?: return null
        obsluz(w, cicho = true)
        return w
    }

    /**
     * Returns an empty string before lacze exists.
     */
    fun raportDrog(): String =
        if (::lacze.isInitialized) lacze.pomiarDrog.raport() else ""

    /**
     * No callback is made while lacze is missing.
     */
    fun zmierzDrogi(wynik: (String) -> Unit) {
        pula.execute {
            if (!::lacze.isInitialized) return@execute
            val raport = lacze.zmierzDrogi()
            naGlownym { wynik(raport) }
        }
    }

    val laczeGotowe: Boolean get() = ::lacze.isInitialized

    /** Zapisany adres komputera spoza domu; pusty, gdy łącze nie gotowe albo go nie ma. */
    fun adresTunelu(): String = if (::lacze.isInitialized) lacze.adresTunelu() else ""

    /** Zgłoszenie błędu wprost z telefonu (ZglosWprost), na wątku wołającego; null bez łącza. */
    fun zglosWprost(cialo: JSONObject): Wynik? =
        if (!::lacze.isInitialized) null else lacze.zglosWprost(cialo, 30_000L)

    /**
     * Errors are not quiet here, so a failed transfer shows its text in polaczenie.
     */
    fun plik(metoda: String, sciezka: String, transfer: Transfer?, wynik: (Wynik) -> Unit) {
        plikowy.execute {
            if (!::lacze.isInitialized) return@execute
            val odp = lacze.api(metoda, sciezka, null, 1_800_000L, transfer)
            obsluz(odp)
            naGlownym { wynik(odp) }
        }
    }

    /**
     * The response body is written into os, and max is also passed to Transfer.
     */
    fun bajty(sciezka: String, max: Long, limitMs: Long, wynik: (ByteArray?, Wynik) -> Unit) {
        pula.execute {
            if (!::lacze.isInitialized) return@execute
            val os = ByteArrayOutputStream()
            val odp = lacze.api("GET", sciezka, null, limitMs, Transfer(cel = os, maxBajtow = max))
            obsluz(odp, cicho = true)
            // Bytes are returned only for Ok with 1 to max bytes. With max 1000, an empty body or
            // a 1500-byte body yields null.
            val dane = if (odp is Wynik.Ok && os.size().toLong() in 1..max) os.toByteArray() else null
            naGlownym { wynik(dane, odp) }
        }
    }

    // Wywołuje `co` na głównym wątku, gdy kolejka wejścia dojdzie do tego miejsca.
    fun poKolejce(co: () -> Unit) {
        // Because wej has a single thread, co runs only after every command queued before it has
        // finished.
        wej.execute {
            naGlownym(co)
        }
    }

    /**
     * True only between widoczna and schowana.
     */
    val naEkranie: Boolean get() = tykanie != null

    /**
     * Returns at once, and the heavy work runs on tlo. When zTla is true the scanner is not
     * started and the state is not polled.
     */
    fun start(ctx: Context, zTla: Boolean = false) {
        if (uruchomiony) return
        uruchomiony = true
        // Only the application context is kept, so no window context is held by this process-wide
        // object.
        val aplikacja = ctx.applicationContext
        appCtx = aplikacja
        tlo.execute {
            lacze = Lacze.nowe(Sejf(aplikacja))
            kursor = Kursor(lacze)
            // When lacze reports a change, the pointer session is closed and the route shown on
            // screen is refreshed.
            lacze.poZmianie = {
                kursor.zamknij()
                odswiezDroge()
            }
            // Every gain or loss of the default network refreshes the route on tlo. A failed
            // registration is swallowed, so start continues.
            try {
                (aplikacja.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            tlo.execute { odswiezDroge() }
                        }

                        override fun onLost(network: Network) {
                            tlo.execute { odswiezDroge() }
                        }
                    })
            } catch (_: Exception) {}
            // Wyniki skanera oddajemy na główny wątek.
            szukanie = Szukanie(aplikacja) { lista ->
                naGlownym {
                    // The whole list is replaced on each delivery, so computers that disappeared
                    // from the scan are dropped.
                    komputery.clear()
                    testowy?.let { komputery.add(it) }
                    komputery.addAll(lista)
                }
            }
            // These values are read on tlo and then published together in one main-thread post.
            val adres = lacze.adresDomu()
            val pin = lacze.maPin()
            val nazwa = lacze.nazwaKomputera()
            naGlownym {
                adresZapisany = adres.removePrefix("http://")
                nazwaKomputera = nazwa
                zalogowany = pin
                // Set only after the address, name and login flag, so a screen waiting on gotowy
                // sees them filled.
                gotowy = true
                poZmianieLogowania()
            }
            // The scanner runs only for a phone without a PIN, and only in the foreground.
            if (!pin && !zTla) szukanie?.start()
            odswiezDroge()
            if (pin && !zTla) pytajStan()
        }
    }

    /**
     * This and the channel factories below return null until lacze exists, so callers must handle
     * null.
     */
    fun spiewKanal(zd: SpiewKanal.Zdarzenia): SpiewKanal? =
        if (::lacze.isInitialized) lacze.spiewKanal(zd) else null

    fun spiewKanalGosc(adres: String, kod: String, zd: SpiewKanal.Zdarzenia): SpiewKanal? =
        if (::lacze.isInitialized) lacze.spiewKanalGosc(adres, kod, zd) else null

    // Włącza szukanie komputerów dla gościa; wyłącza je tylko, gdy telefon
    // jest już połączony.
    fun szukajDlaGoscia(wl: Boolean) {
        // Scanning is stopped only when the phone already has a PIN. An unpaired phone keeps
        // looking for its own computer.
        if (wl) szukanie?.start()
        else if (::lacze.isInitialized && lacze.maPin()) szukanie?.stop()
    }

    fun skokiKanal(zd: SkokiKanal.Zdarzenia): SkokiKanal? =
        if (::lacze.isInitialized) lacze.skokiKanal(zd) else null

    fun bitwaKanal(zd: BitwaKanal.Zdarzenia): BitwaKanal? =
        if (::lacze.isInitialized) lacze.bitwaKanal(zd) else null

    fun deskKanal(zd: DeskKanal.Zdarzenia): DeskKanal? =
        if (::lacze.isInitialized) lacze.deskKanal(zd) else null

    fun bombKanal(zd: BombKanal.Zdarzenia): BombKanal? =
        if (::lacze.isInitialized) lacze.bombKanal(zd) else null

    fun rysujKanal(zd: RysujKanal.Zdarzenia): RysujKanal? =
        if (::lacze.isInitialized) lacze.rysujKanal(zd) else null

    internal fun dyktKanal(zd: DyktKanal.Zdarzenia): DyktKanal? =
        if (::lacze.isInitialized) lacze.dyktKanal(zd) else null

    internal fun dzwiekPulpitu(wariant: String, zd: DzwiekKanal.Zdarzenia): DzwiekKanal? =
        if (::lacze.isInitialized) lacze.dzwiekKanal(wariant, zd) else null

    fun pulpitSesja(zd: PulpitSesja.Zdarzenia): PulpitSesja? =
        if (::lacze.isInitialized) lacze.pulpit(zd) else null

    // Adres gniazda i to, czy idzie przez tunel.
    fun celEkranuTv(): Pair<String, Boolean>? =
        if (::lacze.isInitialized) lacze.celWs()?.let { it.adres to (it.droga == Droga.TUNEL) }
        else null

    // Otwiera pulpit w przeglądarce; zwraca opis błędu albo null.
    fun otworzPulpit(): String? {
        // Checks run in order: app started, home route, then a usable saved address. The first
        // failure returns its message.
        val ctx = appCtx ?: return tr("Appka jeszcze startuje", "The app is still starting")
        if (droga == Droga.TUNEL) return tr("Pulpit w przeglądarce działa tylko w domu", "Remote desktop in the browser works only at home")
        val host = adresZapisany.trim()
        if (host.isEmpty() || !Regex("^[A-Za-z0-9.\\-\\[\\]:]+$").matches(host)) {
            return tr("Najpierw połącz się z komputerem", "Connect to the computer first")
        }
        return try {
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$host/pulpit"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        } catch (_: Exception) {
            tr("Telefon nie ma przeglądarki", "This phone has no browser")
        }
    }

    // Polecenie wysłane bez okna; wynik trafia do `gotowe` na wątku sieci.
    fun wTle(ctx: Context, p: Polecenie, gotowe: (Wynik) -> Unit) {
        // start with zTla does nothing if start already ran. Because tlo runs tasks in order, the
        // task below runs after start's initialization task.
        start(ctx, true)
        tlo.execute {
            val wynik: Wynik = if (::lacze.isInitialized && lacze.maPin()) {
                lacze.api("POST", "/api/input", cialoPolecenia(p), 6000L)
            } else Wynik.BrakUstawien
            // Lost access switches the screen state to logged out even though no window may be
            // open.
            if (wynik is Wynik.ZlyPin || wynik is Wynik.BrakUstawien) {
                naGlownym {
                    zalogowany = false
                    ekran = "start"
                    poZmianieLogowania()
                }
            }
            // Called on the tlo thread, not the main thread.
            gotowe(wynik)
        }
    }

    /**
     * Called after every change of zalogowany.
     */
    private fun poZmianieLogowania() {
        appCtx?.let { Powiadomienie.odswiez(it) }
    }

    /**
     * The previous schedule is cancelled first so only one tick runs. The first tick comes after
     * 300 ms, then each follows 1000 ms after the previous one ends.
     */
    fun widoczna() {
        tlo.execute {
            lacze.widoczna(true)
            if (lacze.maPin()) pytajStan()
            else szukanie?.start()
        }
        tykanie?.cancel(false)
        tykanie = zegarek.scheduleWithFixedDelay({ tyk() }, 300L, 1000L, TimeUnit.MILLISECONDS)
    }

    /**
     * Held controls are released and the tick stops at once. Network-side cleanup then runs in
     * order on tlo: scanner, lacze visibility, pointer session.
     */
    fun schowana() {
        Sterowanie.puscWszystko()
        Tv.schowana()
        tykanie?.cancel(false)
        tykanie = null
        tlo.execute {
            szukanie?.stop()
            lacze.widoczna(false)
            kursor.zamknij()
            naGlownym { padGotowy = false }
        }
    }

    /**
     * The trwa guard ignores repeat taps. The address is read back from lacze after login, so the
     * saved value is what lacze stored, not what was typed.
     */
    fun zaloguj(adres: String, pin: String) {
        if (trwa) return
        adresWpisany = adres
        trwa = true
        komunikat = ""
        tlo.execute {
            val wynik = lacze.zaloguj(adres, pin)
            val zapisany = lacze.adresDomu().removePrefix("http://")
            naGlownym {
                trwa = false
                if (wynik is Wynik.Ok) {
                    adresZapisany = zapisany
                    nazwaKomputera = ""
                    zalogowany = true
                    poZmianieLogowania()
                    ekran = "start"
                    przyjmijStan(wynik)
                } else {
                    komunikat = opisBledu(wynik)
                }
            }
            // The scanner is stopped only after a successful login.
            if (wynik is Wynik.Ok) szukanie?.stop()
            odswiezDroge()
        }
    }

    /**
     * Asks the computer to show a code. zgoda is true only if the user already saw the
     * other-computer warning for this same address.
     */
    fun polacz(k: Komputer) {
        if (trwa) return
        wybrany = k
        ekran = "kod"
        komunikat = ""
        kodInfo = tr("Proszę komputer o kod…", "Asking the computer for a code…")
        val zgoda = zgodaNa == k.adres
        tlo.execute {
            val wynik = lacze.parujPopros(k.adres, zgoda)
            // innyKomputer takes over the screen and message, so nothing more is posted here.
            if (innyKomputer(wynik, k.adres)) return@execute
            naGlownym {
                val ok = wynik is Wynik.Ok
                kodInfo = if (ok) tr("Kod jest teraz na ekranie komputera.", "The code is now on the computer screen.") else ""
                if (!ok) {
                    komunikat = opisParowania(wynik) +
                        tr(" Możesz też otworzyć kod na komputerze: ikona bobra na pasku zadań, obok zegara → „Połącz telefon”.",
                            " You can also open the code on the computer: the beaver icon in the taskbar, next to the clock → „Połącz telefon” (Connect phone).")
                }
            }
        }
    }

    /**
     * Branches on the list size. With none, the code screen opens with no target; with one, that
     * computer is picked; with several, the user is asked to tap one.
     */
    fun wpiszKod() {
        komunikat = ""
        when (komputery.size) {
            0 -> {
                wybrany = null
                kodInfo = ""
                ekran = "kod"
            }
            1 -> {
                wybrany = komputery[0]
                kodInfo = tr("Na komputerze: ikona bobra na pasku zadań, obok zegara → „Połącz telefon”.",
                    "On the computer: the beaver icon in the taskbar, next to the clock → „Połącz telefon” (Connect phone).")
                ekran = "kod"
            }
            else -> komunikat = tr("Stuknij „Połącz” przy swoim komputerze na liście.",
                "Tap Connect next to your computer in the list.")
        }
    }

    /**
     * Does nothing without a chosen computer or while another request runs.
     */
    fun wyslijKod(kod: String) {
        val cel = wybrany
        if (cel == null || trwa) return
        trwa = true
        komunikat = ""
        val zgoda = zgodaNa == cel.adres
        tlo.execute {
            val wynik = lacze.parujKod(cel.adres, kod, zgoda)
            if (!innyKomputer(wynik, cel.adres)) poLaczeniu(wynik)
        }
    }

    /**
     * The code is cut to 300 characters. The consent key is the scanned text itself, so the
     * warning consent applies only when the same code is scanned again.
     */
    fun kodQr(tresc: String) {
        if (trwa) return
        trwa = true
        komunikat = ""
        val kod = tresc.take(300)
        val zgoda = zgodaNa == kod
        tlo.execute {
            val wynik = lacze.parujQr(kod, zgoda)
            if (!innyKomputer(wynik, kod)) poLaczeniu(wynik)
        }
    }

    // Połączenie spoza domu: po wysłaniu kodu czekamy, aż użytkownik
    // potwierdzi znak na komputerze.
    fun wyslijKodSpoza(kod: String) {
        // Runs entirely on tlo, so other tlo tasks wait until the polling below ends.
        if (trwa) return
        trwa = true
        ekran = "spoza"
        komunikat = ""
        spozaInfo = tr("Szukam komputera…", "Searching for the computer…")
        tlo.execute {
            var wynik = lacze.spozaDomuKod(kod)
            if (wynik is Wynik.Ok) {
                // The symbol the user must compare with the one on the computer. It is empty when
                // the reply has none.
                val znak = wynik.json?.optString("znak") ?: ""
                naGlownym {
                    spozaInfo = "ZNAK: $znak\n" +
                        tr("Na komputerze pojawiło się pytanie „Zezwolić?” ze znakiem. Kliknij „Tak” tylko, gdy znak jest ten sam.",
                            "A prompt asking to allow access appeared on the computer, showing a symbol. Click Yes only if the symbol is the same.")
                }
                // Polls every 1.5 s. Ok with stan "czeka" waits again and BrakSieci also retries, for
                // SPOZA_CZEKA_MS at most; a wait still unanswered then ends as BrakSieci. Any other
                // result ends the loop, and Ok then completes the connection.
                val doKiedy = SystemClock.elapsedRealtime() + SPOZA_CZEKA_MS
                while (true) {
                    Thread.sleep(1500L)
                    wynik = lacze.spozaDomuStan()
                    if (wynik is Wynik.Ok && wynik.json?.optString("stan") == "czeka") {
                        if (SystemClock.elapsedRealtime() < doKiedy) continue
                        wynik = Wynik.BrakSieci
                    }
                    if (wynik !is Wynik.BrakSieci || SystemClock.elapsedRealtime() >= doKiedy) break
                }
            }
            // The status is cleared on every outcome before the result is handled.
            naGlownym { spozaInfo = "" }
            if (wynik is Wynik.Ok) {
                poLaczeniu(wynik)
                return@execute
            }
            // A val copy, so the closure below can smart-cast it.
            val koniec = wynik
            naGlownym {
                trwa = false
                komunikat = if (koniec is Wynik.BrakSieci)
                    tr("Brak internetu albo komputer jest wyłączony.", "No internet, or the computer is turned off.")
                else opisBledu(koniec)
            }
        }
    }

    // Zamienia znaki pełnej szerokości i ideograficzną kropkę na zwykłe ASCII.
    fun zwyklyAdres(t: String): String {
        val sb = StringBuilder()
        for (c in t) {
            sb.append(
                when {
                    // Subtracting 65248 maps U+FF01..U+FF5E onto U+0021..U+007E, so a full-width
                    // '１' (U+FF11) becomes '1' (U+0031).
                    c in '\uff01'..'\uff5e' -> c - 65248
                    c == '\u3002' -> '.'
                    else -> c
                }
            )
        }
        return sb.toString()
    }

    /**
     * Switches the screen and clears both message texts.
     */
    fun naEkran(nazwa: String) {
        ekran = nazwa
        komunikat = ""
        kodInfo = ""
    }

    // Komputer odpowiedział, że jest innym niż zapamiętany: zapamiętujemy
    // zgodę na ten adres i prosimy o powtórzenie.
    private fun innyKomputer(w: Wynik, cel: String): Boolean {
        // Matches only a 409 with exactly this text. The target is saved in zgodaNa, so the next
        // attempt with the same key sends consent.
        if (w is Wynik.Blad && w.kod == 409 && w.opis == "To inny komputer niż ten, z którym telefon był połączony.") {
            zgodaNa = cel
            naGlownym {
                trwa = false
                ekran = "start"
                komunikat = tr("To inny komputer niż ten, z którym telefon był połączony. Jeśli na pewno jest Twój, zrób to jeszcze raz: ",
                    "This is a different computer than the one this phone was connected to. If it is definitely yours, do it once more: ") +
                    tr("połączę, a „Poza domem” trzeba będzie włączyć od nowa.",
                        "the connection will be made, but Away from home will need to be turned on again.")
            }
            return true
        }
        return false
    }

    /**
     * Values are read from lacze on the calling thread before posting to the main thread.
     */
    private fun poLaczeniu(w: Wynik) {
        val ok = w is Wynik.Ok
        // A successful connection clears the stored consent.
        if (ok) zgodaNa = ""
        val adres = lacze.adresDomu().removePrefix("http://")
        val nazwa = lacze.nazwaKomputera()
        val bezKlucza = !lacze.maKlucz()
        if (ok) szukanie?.stop()
        naGlownym {
            trwa = false
            if (w is Wynik.Ok) {
                adresZapisany = adres
                nazwaKomputera = nazwa
                zalogowany = true
                poZmianieLogowania()
                ekran = "start"
                parowanie = ""
                przyjmijStan(w)
                // Without an away key, samoPolacz is queued on tlo to try getting one right after
                // connecting.
                if (bezKlucza) tlo.execute { samoPolacz() }
            } else {
                komunikat = opisParowania(w)
            }
        }
        odswiezDroge()
    }

    /**
     * Texts specific to pairing. For 429 the computer's own text is preferred, and any other
     * result goes to opisBledu.
     */
    private fun opisParowania(w: Wynik): String = when {
        w is Wynik.ZlyAdres -> tr("To nie jest kod z BoberRemote na komputerze.",
            "That is not a code from BoberRemote on the computer.")
        w is Wynik.Blad && w.kod == 403 -> tr("Kod jest zły albo już nieaktualny.", "The code is wrong or has expired.")
        w is Wynik.Blad && w.kod == 429 -> w.opis.ifEmpty {
            tr("Za dużo prób, poczekaj chwilę.", "Too many attempts, wait a moment.")
        }
        else -> opisBledu(w)
    }

    /**
     * After lacze forgets the login, the UI resets and the scanner starts again.
     */
    fun rozlacz() {
        tlo.execute {
            lacze.rozlacz()
            naGlownym {
                zalogowany = false
                poZmianieLogowania()
                ekran = "wybor"
                komunikat = ""
                parowanie = ""
                parowanieAdres = ""
                polaczenie = ""
            }
            szukanie?.start()
        }
    }

    /** „Sprawdź” w ustawieniach połączenia: od razu pyta komputer o stan i odświeża drogę. */
    fun sonda() {
        tlo.execute {
            if (!::lacze.isInitialized) return@execute
            pytajStan()
            odswiezDroge()
        }
    }

    /** Karta szczegółów połączenia (Ustawienia → Połączenie → Szczegóły), linia na pozycję. */
    val karta: String get() = listOf(
        "droga: ${droga.name.lowercase()}" + if (opisDrogi.isNotEmpty()) " ($opisDrogi)" else "",
        "komputer: ${nazwaKomputera.ifEmpty { "-" }}",
        "adres: ${adresZapisany.ifEmpty { "-" }}",
        "wersja: ${wersja.ifEmpty { "-" }}",
        "profil: ${profil.ifEmpty { "-" }}",
        "stan: ${polaczenie.ifEmpty { "-" }}",
        "poza domem: " + if (maKlucz) "tak" else "nie",
    ).joinToString("\n")

    // Zapomina komputer i czyści zapisane ustawienia.
    fun odNowa(ctx: Context) {
        // Held controls are released first. Everything else runs on tlo, after earlier network
        // tasks.
        val aplikacja = ctx.applicationContext
        Sterowanie.puscWszystko()
        tlo.execute {
            lacze.odNowa()
            Tv.odNowa()
            for (nazwa in listOf("opcje", "uklad", "media", "tv", "zgloszenia")) {
                // commit writes synchronously, so the preferences are cleared before the UI reset
                // is posted.
                aplikacja.getSharedPreferences(nazwa, 0).edit().clear().commit()
            }
            naGlownym {
                Sterowanie.odNowa()
                zalogowany = false
                poZmianieLogowania()
                ekran = "wybor"
                komunikat = ""
                parowanie = ""
                parowanieAdres = ""
                polaczenie = ""
                adresZapisany = ""
                nazwaKomputera = ""
            }
            szukanie?.start()
            odswiezDroge()
        }
    }

    /**
     * Asks the computer for an away address. Only a string "adres" from an Ok reply is accepted,
     * and error text is set only when no address came back.
     */
    fun paruj() {
        if (trwa) return
        trwa = true
        parowanie = tr("Pytam komputer…", "Asking the computer…")
        parowanieAdres = ""
        tlo.execute {
            val wynik = lacze.parujPytanie()
            val adres = if (wynik is Wynik.Ok) (wynik.json?.opt("adres") as? String ?: "") else ""
            val tekst = if (adres.isNotEmpty()) "" else when {
                wynik is Wynik.ZlyAdres -> tr("Komputer podał adres, któremu nie ufam. Nic nie wysłałem.",
                    "The computer gave an address I do not trust. I sent nothing.")
                wynik is Wynik.Blad && wynik.kod == 409 -> tr("Na komputerze „Poza domem” jest wyłączone.",
                    "Away from home is turned off on the computer.")
                else -> opisBledu(wynik)
            }
            naGlownym {
                trwa = false
                parowanie = tekst
                parowanieAdres = adres
            }
            // ZlyPin and Blokada also pass through obsluz, so they still cause a logout or a wait.
            if (wynik is Wynik.ZlyPin || wynik is Wynik.Blokada) obsluz(wynik)
        }
    }

    /**
     * Hides the confirm block without telling the computer anything.
     */
    fun parujAnuluj() {
        parowanieAdres = ""
        parowanie = ""
    }

    /**
     * Clears the address at once, so the confirm button cannot be pressed again while the request
     * runs.
     */
    fun parujPotwierdz() {
        if (trwa) return
        trwa = true
        parowanieAdres = ""
        parowanie = tr("Łączę…", "Connecting…")
        tlo.execute {
            val wynik = lacze.parujPotwierdz()
            val tekst = when {
                wynik is Wynik.Ok -> tr("Gotowe. Ten telefon działa teraz także poza domem.",
                    "Done. This phone now also works away from home.")
                wynik is Wynik.ZlyAdres -> tr("Komputer podał adres, któremu nie ufam. Nic nie wysłałem.",
                    "The computer gave an address I do not trust. I sent nothing.")
                wynik is Wynik.Blad && wynik.kod == 409 -> tr("Komputer ma już 8 połączonych urządzeń.",
                    "The computer already has 8 connected devices.")
                wynik is Wynik.Blad && wynik.kod == 403 -> tr("Kod wygasł, spróbuj jeszcze raz.", "The code has expired, try again.")
                else -> opisBledu(wynik)
            }
            naGlownym {
                trwa = false
                parowanie = tekst
            }
            // As in paruj, these results also get the general logout or wait handling.
            if (wynik is Wynik.ZlyPin || wynik is Wynik.Blokada) obsluz(wynik)
            odswiezDroge()
        }
    }

    /**
     * Pad calls below run on tlo, so they queue with other network work. Each does nothing before
     * kursor exists.
     */
    fun padDotyk() {
        tlo.execute {
            if (::kursor.isInitialized) kursor.dotyk()
        }
    }

    fun padGryStart(odp: (Boolean) -> Unit) {
        tlo.execute {
            if (!::kursor.isInitialized) return@execute
            // The callback is reposted to the main thread. padGryKoniec clears it before
            // padKoniec.
            kursor.padOdp = { z -> Handler(Looper.getMainLooper()).post { odp(z) } }
            kursor.padStart()
        }
    }

    fun padGry(json: String, trzyma: Boolean) {
        tlo.execute {
            if (::kursor.isInitialized) kursor.pad(json, trzyma)
        }
    }

    fun padGryKoniec() {
        tlo.execute {
            if (::kursor.isInitialized) {
                kursor.padOdp = null
                kursor.padKoniec()
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike the pad calls above that go through tlo.
     */
    fun padRuch(dx: Int, dy: Int) {
        if (::kursor.isInitialized) kursor.ruch(dx, dy)
    }

    fun padPrzewin(dy: Int) {
        if (::kursor.isInitialized) kursor.przewin(dy)
    }

    // Komendy idą po kolei na wątku wejścia; wDrodze liczy te jeszcze niezakończone.
    fun wyslij(sciezka: String, cialo: JSONObject, cicho: Boolean = false, wynik: ((Wynik) -> Unit)? = null) {
        // Quiet commands get 6000 ms and others 8000 ms. The counter falls in finally even when
        // lacze is missing.
        wDrodze.incrementAndGet()
        wej.execute {
            try {
                if (!::lacze.isInitialized) return@execute
                val odp = lacze.api("POST", sciezka, cialo, if (cicho) 6000L else 8000L)
                obsluz(odp, cicho)
                if (wynik != null) naGlownym { wynik(odp) }
            } finally {
                poWysylce()
            }
        }
    }

    /**
     * Called from finally in every input-queue task. It lowers wDrodze and records the end time.
     */
    private fun poWysylce() {
        wDrodze.decrementAndGet()
        ostWysMs = android.os.SystemClock.uptimeMillis()
    }

    /**
     * Stamps the same time without sending anything.
     */
    fun lustroCisza() { ostWysMs = android.os.SystemClock.uptimeMillis() }

    // Co sekundę, gdy okno jest widoczne: droga, co 5 tyków stan, co 2 tyki
    // blokada Windows i licznik czekania po blokadzie.
    private fun tyk() {
        // Exceptions are swallowed because an exception thrown from a scheduleWithFixedDelay task
        // cancels all later runs.
        try {
            if (!uruchomiony || !::lacze.isInitialized) return
            lacze.tyk()
            odswiezDroge()
            // State polling and samoPolacz are queued on tlo, so they wait behind other network
            // work instead of blocking the tick thread.
            if (++licznik % 5 == 0 && lacze.maPin()) {
                tlo.execute {
                    pytajStan()
                    samoPolacz()
                }
            }
            // Every second tick, the lock state is requested only when BlokadaWin.pytac agrees.
            // Otherwise a remembered locked flag is dropped.
            if (licznik % 2 == 0 && lacze.maPin()) {
                if (BlokadaWin.pytac(profil, droga)) {
                    tlo.execute {
                        BlokadaWin.przyjmij(lacze.api("GET", "/api/blokada/stan", null, 4000L))
                    }
                } else if (BlokadaWin.zablokowany) {
                    BlokadaWin.zapomnij()
                }
            }
            // Remaining seconds round up: 1500 ms gives (1500 + 999) / 1000 = 2 s, and 1 ms gives
            // 1 s. The text is shown only while logged out.
            val zostalo = blokadaDo - SystemClock.elapsedRealtime()
            if (zostalo > 0L) {
                naGlownym {
                    if (!zalogowany) {
                        val sekund = (zostalo + 999) / 1000
                        komunikat = tr("Za dużo prób, poczekaj $sekund s", "Too many attempts, wait $sekund s")
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Runs on the caller's thread, normally tlo. Any result other than Ok goes through the full,
     * not quiet, handling.
     */
    private fun pytajStan() {
        val stan = lacze.api("GET", "/api/state")
        if (stan is Wynik.Ok) {
            naGlownym { przyjmijStan(stan) }
        } else {
            obsluz(stan)
        }
    }

    /**
     * A null answer means nothing was attempted. The saved address is refreshed even when the
     * attempt fails.
     */
    private fun samoPolacz() {
        val odp = lacze.samoPolacz() ?: return
        val adres = lacze.adresDomu().removePrefix("http://")
        naGlownym { if (adres.isNotEmpty()) adresZapisany = adres }
        if (odp is Wynik.Ok && lacze.maKlucz()) {
            naGlownym { parowanie = ""; parowanieAdres = "" }
            odswiezDroge()
        } else if (odp is Wynik.ZlyPin || odp is Wynik.Blokada) obsluz(odp)
    }

    /**
     * Runs on the main thread. Numbers are clamped to 0..100, so 140 becomes 100 and -5 becomes 0,
     * and a non-number volume becomes null.
     */
    private fun przyjmijStan(w: Wynik.Ok) {
        val j = w.json
        wersja = (j?.opt("wersja") as? String ?: "").take(20)
        profil = (j?.opt("profil") as? String ?: "").take(20)
        // Nieobsługiwana głośność lub jasność zostaje nullem.
        glosnosc = if (j == null || j.optBoolean("volume_supported", true)) {
            (j?.opt("volume") as? Number)?.toInt()?.coerceIn(0, 100)
        } else null
        jasnosc = if (j?.optBoolean("brightness_supported", false) == true) {
            (j.opt("brightness") as? Number)?.toInt()?.coerceIn(0, 100)
        } else null
        wyciszony = j?.optBoolean("muted", false) == true
        cieplo = (j?.opt("warmth") as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
        tekstRozm = (j?.opt("tekst") as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
        polaczenie = "Połączono"
        // Each successful state reply also calls these one-shot hooks.
        OtworzStan.przyciskRaz()
        PowerStan.przyciskRaz()
        Tv.rzutnikPrzyciskRaz()
        appCtx?.let { Skoda.przyciskRaz(it) }
        appCtx?.let { Zegarek.poStanie(it) }
    }

    /**
     * Central result handling. Ok is ignored and quiet mode hides only a plain Blad. ZlyPin and
     * BrakUstawien log out and restart the scanner, Blokada sets the wait deadline, and anything
     * else shows its text in polaczenie.
     */
    private fun obsluz(w: Wynik, cicho: Boolean = false) {
        if (cicho && w is Wynik.Blad) return
        if (w is Wynik.Ok) return
        when (w) {
            is Wynik.ZlyPin, is Wynik.BrakUstawien -> {
                // Telefon nie ma już wstępu: wylogowanie i ponowne szukanie.
                naGlownym {
                    // Several queues can fail at once; this check makes only the first failure log
                    // out and set the screen.
                    if (!zalogowany) return@naGlownym
                    zalogowany = false
                    poZmianieLogowania()
                    ekran = "start"
                    komunikat = if (w is Wynik.ZlyPin)
                        tr("PIN na komputerze się zmienił. Połącz telefon jeszcze raz.", "The PIN on the computer has changed. Connect the phone again.")
                    else ""
                }
                szukanie?.start()
            }
            is Wynik.Blokada -> {
                // With sekundy = 30, the deadline is now + 30000 ms. Until then apiTutaj returns
                // null and tyk counts down the message.
                blokadaDo = SystemClock.elapsedRealtime() + w.sekundy * 1000L
                naGlownym {
                    polaczenie = tr("Za dużo prób, poczekaj ${w.sekundy} s", "Too many attempts, wait ${w.sekundy} s")
                }
            }
            else -> naGlownym { polaczenie = opisBledu(w) }
        }
    }

    /**
     * Besides returning text, a Blokada here also sets blokadaDo, so any caller that shows this
     * message starts the wait.
     */
    private fun opisBledu(w: Wynik) = when (w) {
        is Wynik.Ok -> ""
        is Wynik.ZlyPin -> tr("Zły PIN", "Wrong PIN")
        is Wynik.Blokada -> {
            blokadaDo = SystemClock.elapsedRealtime() + w.sekundy * 1000L
            tr("Za dużo prób, poczekaj ${w.sekundy} s", "Too many attempts, wait ${w.sekundy} s")
        }
        is Wynik.BrakSieci -> tr("Nie widzę komputera pod tym adresem. Sprawdź, czy pilot działa na komputerze i czy telefon jest w tym samym Wi-Fi.", "I cannot see a computer at this address. Check that BoberRemote is running on the computer and the phone is on the same Wi-Fi.")
        is Wynik.BrakDowodu -> tr("To nie wygląda na Twój komputer. PIN nie został wysłany.", "This does not look like your computer. The PIN was not sent.")
        is Wynik.KluczNiewazny -> tr("Komputer zapomniał ten telefon. Połącz go ponownie w domu.", "The computer forgot this phone. Connect it again at home.")
        is Wynik.ZlyAdres -> tr("Sprawdź adres: 4 liczby od 0 do 255 rozdzielone kropkami, np. 192.168.1.10", "Check the address: 4 numbers from 0 to 255 separated by dots, e.g. 192.168.1.10")
        is Wynik.BrakUstawien -> tr("Wpisz adres komputera i PIN", "Enter the computer address and PIN")
        is Wynik.Blad -> w.opis.ifEmpty { tr("Komputer odpowiedział błędem ${w.kod}", "The computer returned error ${w.kod}") }
    }

    // Przepisuje stan drogi i gotowość kursora do stanu ekranu.
    private fun odswiezDroge() {
        // Runs on whichever thread calls it: tlo or the tick thread. Only the final writes go to
        // the main thread.
        if (!::lacze.isInitialized) return
        val stan = lacze.stanDrogi()
        val kursorGotowy = kursor.gotowy()
        val opis = when {
            !stan.maKlucz -> tr("Ten telefon działa tylko w domu.", "This phone works only at home.")
            stan.domOdpowiada == null -> {
                tr("Sprawdzam, czy komputer jest w tej sieci…", "Checking whether the computer is on this network…")
            }
            else -> {
                // Integer division, so 12,500 ms shows as 12 s. A missing time counts as 0.
                val sekund = (stan.sprawdzonoTemuMs ?: 0L) / 1000
                val odpowiada = stan.domOdpowiada == true
                tr("Sprawdzono ${sekund} s temu: dom ", "Checked ${sekund} s ago: home ") +
                    tr(if (odpowiada) "odpowiada" else "nie odpowiada", if (odpowiada) "responds" else "does not respond")
            }
        }
        naGlownym {
            droga = stan.droga; maKlucz = stan.maKlucz; opisDrogi = opis; padGotowy = kursorGotowy
        }
    }

    /**
     * crossinline because the lambda runs inside another lambda posted to the handler.
     */
    private inline fun naGlownym(crossinline co: () -> Unit) {
        glowny.post { co() }
    }

}
