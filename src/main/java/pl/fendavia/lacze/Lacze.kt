/*
 * The phone's one connection to its computer. It keeps the login in a Pamiec (home address, PIN,
 * computer name, away key and tunnel address), picks the route for every call and sends REST calls
 * through Siec, turning each reply into a Wynik. With an away key the home route is used only while
 * the computer at the home address proves, through Dowod, that it knows that key; otherwise calls
 * go through the tunnel. The pairing calls (code, QR, from away, away key) store what the computer
 * hands back. Each channel class gets an otworz hook that opens its WebSocket on the current route
 * and sends the greeting as the first frame. Every change of login or route is reported through
 * poZmianie.
 */
package pl.fendavia.lacze

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Łącze z komputerem: logowanie, parowanie, wybór drogi (dom albo tunel),
 * zapytania REST i gniazda kanałów.
 */
class Lacze private constructor(private val pamiec: Pamiec, test: TunelTestowy?) {

    // Tunel testowy ustawiony po zbudowaniu łącza podmienia oba (patrz [testowy]).
    @Volatile private var adresy = Adresy(test)
    @Volatile private var siec = Siec(adresy)

    /** Wołane po każdej zmianie logowania albo drogi, z wątku, który ją wywołał. */
    @Volatile var poZmianie: () -> Unit = {}

    /** Czasy odpowiedzi obu dróg. */
    val pomiarDrog = PomiarDrog()

    /**
     * Whether the computer at the home address last proved itself; null until checked. It matters
     * only for a phone with an away key: without one, every call goes home.
     */
    @Volatile private var domOdpowiada: Boolean? = null
    /** Kiedy (ms) sprawdzono dom; 0 = jeszcze nie. */
    @Volatile private var sprawdzonoMs = 0L
    private val sprawdza = AtomicBoolean(false)
    @Volatile private var widac = false

    /** Adres tunelu i kod z [parujPytanie], czekające na potwierdzenie użytkownika. */
    @Volatile private var pytanie: Pair<String, String>? = null
    /** Żeton parowania spoza domu z [spozaDomuKod]. */
    @Volatile private var zeton: String? = null
    /** Ostatnia próba [samoPolacz] (ms); 0 = wolno próbować od razu. */
    @Volatile private var samoMs = 0L
    /** Komputer odrzucił zapisany PIN: zapytania dają ZlyPin, dopóki nie ma nowego PIN-u. */
    @Volatile private var odrzucony = false

    fun maPin(): Boolean = pamiec.pin.isNotEmpty() && (pamiec.serwer.isNotEmpty() || maKlucz())

    fun maKlucz(): Boolean = pamiec.klucz.isNotEmpty() && pamiec.tunelAdres.isNotEmpty()

    /** Zapisany adres domowy ("http://host:port") albo pusty. */
    fun adresDomu(): String = pamiec.serwer

    /** Zapisany adres tunelu (droga spoza domu); pusty bez parowania spoza domu. */
    fun adresTunelu(): String = pamiec.tunelAdres

    fun nazwaKomputera(): String = pamiec.nazwa

    /** Zapytanie do komputera właściwą drogą, z PIN-em (i kluczem w tunelu). */
    fun api(
        metoda: String, sciezka: String, cialo: JSONObject? = null,
        limitMs: Long = 8000L, transfer: Transfer? = null,
    ): Wynik {
        if (!maPin()) return if (odrzucony) Wynik.ZlyPin else Wynik.BrakUstawien
        val pin = pamiec.pin
        val droga = droga()
        val t0 = System.nanoTime()
        val odp = if (droga == Droga.TUNEL) {
            siec.tunel(pamiec.tunelAdres, metoda, sciezka, pin, pamiec.klucz, cialo?.toString(), limitMs, transfer)
        } else {
            siec.dom(pamiec.serwer, metoda, sciezka, pin, cialo?.toString(), limitMs, transfer)
        }
        // Transfers and long polls would only blur the route figures, so they are left out.
        if (transfer == null && limitMs <= 8000L) pomiarDrog.zapisz(droga, (System.nanoTime() - t0) / 1_000_000, odp != null)
        // A home call that got no answer sends the next ones through the tunnel, if there is one.
        if (odp == null && droga == Droga.DOM && maKlucz()) ustawDom(false)
        return wynik(odp, droga == Droga.TUNEL, pin)
    }

    /** Logowanie adresem i PIN-em; odpowiedź to stan komputera (/api/state). */
    fun zaloguj(adres: String, pin: String): Wynik {
        val a = adresy.dom(adres) ?: return Wynik.ZlyAdres
        val p = pin.trim()
        if (p.isEmpty()) return Wynik.BrakUstawien
        if (p.length > 64 || p.any { it < ' ' || it > '~' }) return Wynik.ZlyPin
        // Telefon z kluczem wysyła PIN tylko komputerowi, który zna ten klucz.
        if (maKlucz() && !dowodzi(a)) return Wynik.BrakDowodu
        val w = wynik(siec.dom(a, "GET", "/api/state", p, null, 8000L), false, null)
        if (w is Wynik.Ok) {
            if (a != pamiec.serwer) pamiec.nazwa = ""
            pamiec.serwer = a
            pamiec.pin = p
            odrzucony = false
            if (maKlucz()) ustawDom(true)
            poZmianie()
        }
        return w
    }

    /** Prośba, by komputer pokazał kod parowania. */
    fun parujPopros(adres: String, zgoda: Boolean): Wynik {
        val a = adresy.dom(adres) ?: return Wynik.ZlyAdres
        inny(a, zgoda)?.let { return it }
        return wynik(siec.dom(a, "POST", "/api/paruj/popros", null, "{}", 8000L), false, null)
    }

    /** Parowanie kodem z ekranu komputera; odpowiedź to stan komputera. */
    fun parujKod(adres: String, kod: String, zgoda: Boolean): Wynik {
        val a = adresy.dom(adres) ?: return Wynik.ZlyAdres
        inny(a, zgoda)?.let { return it }
        val w = wynik(siec.dom(a, "POST", "/api/paruj/kod", null,
            JSONObject().put("kod", kod).toString(), 8000L), false, null)
        if (w !is Wynik.Ok) return w
        val pin = w.json?.optString("pin") ?: ""
        if (!PIN.matches(pin)) return Wynik.Blad(w.kod, "Komputer nie podał PIN-u.")
        // Zgoda pada tylko po ostrzeżeniu o innym komputerze: klucz poprzedniego przepada.
        if (zgoda) zapomnijKlucz()
        pamiec.serwer = a
        pamiec.pin = pin
        odrzucony = false
        pamiec.nazwa = (w.json?.optString("nazwa") ?: "").take(60)
        if (maKlucz()) ustawDom(true)
        samoMs = 0L
        poZmianie()
        return stan(w)
    }

    /** Parowanie treścią kodu QR z komputera: http://host:port/#kod=NNNNNN. */
    fun parujQr(tresc: String, zgoda: Boolean): Wynik {
        val m = QR.matchEntire(tresc.trim()) ?: return Wynik.ZlyAdres
        val a = adresy.dom(m.groupValues[1]) ?: return Wynik.ZlyAdres
        return parujKod(a, m.groupValues[2], zgoda)
    }

    /** Zgłoszenie błędu wysłane wprost do odbiornika, bez komputera (gdy komputer go nie przyjmie). */
    fun zglosWprost(cialo: JSONObject, limitMs: Long): Wynik =
        wynik(siec.odbiornik("/api/zgloszenie", cialo.toString(), limitMs), false, null)

    /** Parowanie spoza domu: kod z ekranu komputera idzie przez odbiornik; odpowiedź ma "znak". */
    fun spozaDomuKod(kod: String): Wynik {
        zeton = null
        val w = wynik(siec.odbiornik("/api/spoza/kod", JSONObject().put("kod", kod.trim()).toString(), 8000L), false, null)
        if (w !is Wynik.Ok) return w
        val z = w.json?.optString("zeton") ?: ""
        if (!ZETON.matches(z)) return Wynik.Blad(w.kod, "")
        zeton = z
        return w
    }

    /**
     * Stan parowania spoza domu: Ok ze "stan":"czeka", dopóki komputer nie zezwoli; po zgodzie
     * zapisuje dane komputera i zwraca jego stan.
     */
    fun spozaDomuStan(): Wynik {
        val z = zeton ?: return Wynik.BrakUstawien
        val w = wynik(siec.odbiornik("/api/spoza/stan", JSONObject().put("zeton", z).toString(), 8000L), false, null)
        if (w is Wynik.BrakSieci) return w
        if (w !is Wynik.Ok) { zeton = null; return w }
        val j = w.json ?: return Wynik.Blad(w.kod, "")
        if (j.optString("stan") == "czeka") return w
        zeton = null
        val tunel = adresy.tunel(j.optString("adres")) ?: return Wynik.ZlyAdres
        val pin = j.optString("pin")
        val klucz = j.optString("klucz")
        if (!PIN.matches(pin) || !KLUCZ.matches(klucz)) return Wynik.Blad(w.kod, "")
        pamiec.tunelAdres = tunel
        pamiec.klucz = klucz
        pamiec.pin = pin
        odrzucony = false
        pamiec.serwer = adresy.dom(j.optString("dom")) ?: ""
        pamiec.nazwa = j.optString("nazwa").take(60)
        pamiec.droga = "tunel"
        domOdpowiada = null
        sprawdzonoMs = 0L
        poZmianie()
        return stan(w)
    }

    /** Pyta komputer (w domu) o adres tunelu „Poza domem”; czeka on na [parujPotwierdz]. */
    fun parujPytanie(): Wynik {
        pytanie = null
        val w = api("POST", "/api/tunel/paruj", JSONObject())
        if (w !is Wynik.Ok) return w
        val tunel = adresy.tunel(w.json?.opt("adres") as? String ?: "") ?: return Wynik.ZlyAdres
        pytanie = tunel to (w.json?.optString("kod") ?: "")
        return w
    }

    /** Użytkownik potwierdził adres tunelu: komputer daje klucz tego telefonu. */
    fun parujPotwierdz(): Wynik {
        // Bez pytania (albo po jego zużyciu) nie ma czego potwierdzać: jak kod, który wygasł.
        val (tunel, kod) = pytanie ?: return Wynik.Blad(403, "")
        pytanie = null
        val w = api("POST", "/api/tunel/potwierdz", JSONObject().put("kod", kod))
        if (w is Wynik.Ok) return przyjmijKlucz(w, tunel)
        return w
    }

    /**
     * Klucz „Poza domem” bez pytania, zaraz po połączeniu w domu, gdy komputer na to pozwala.
     * Null, gdy nie było próby (brak PIN-u, klucz już jest albo próba była niedawno).
     */
    fun samoPolacz(): Wynik? {
        if (!maPin() || maKlucz() || pamiec.serwer.isEmpty()) return null
        val teraz = System.currentTimeMillis()
        if (samoMs != 0L && teraz - samoMs < SAMO_MS) return null
        samoMs = teraz
        val w = api("POST", "/api/tunel/samo", JSONObject())
        if (w !is Wynik.Ok) return w
        val tunel = adresy.tunel(w.json?.opt("adres") as? String ?: "") ?: return Wynik.ZlyAdres
        return przyjmijKlucz(w, tunel)
    }

    /** Zapomina PIN (adres, nazwa i klucz zostają). */
    fun rozlacz() {
        pamiec.pin = ""
        odrzucony = false
        pytanie = null
        zeton = null
        poZmianie()
    }

    /** Zapomina komputer całkiem. */
    fun odNowa() {
        pamiec.pin = ""
        odrzucony = false
        pamiec.serwer = ""
        pamiec.nazwa = ""
        zapomnijKlucz()
        pytanie = null
        zeton = null
        samoMs = 0L
        pomiarDrog.zeruj()
        poZmianie()
    }

    /** Okno widać albo nie; po pokazaniu dom jest sprawdzany od nowa. */
    fun widoczna(tak: Boolean) {
        widac = tak
        if (tak) sprawdzonoMs = 0L
    }

    /** Co sekundę, gdy okno widać: sprawdza w tle, czy dom odpowiada (tylko z kluczem). */
    fun tyk() {
        if (!widac || !maKlucz() || pamiec.serwer.isEmpty()) return
        if (System.currentTimeMillis() - sprawdzonoMs < CO_SPRAWDZ_MS) return
        if (!sprawdza.compareAndSet(false, true)) return
        Thread {
            try { sprawdzDom() } finally { sprawdza.set(false) }
        }.apply { isDaemon = true }.start()
    }

    /** Sieć telefonu się zmieniła: dom do ponownego sprawdzenia, gniazda do zamknięcia. */
    fun zmianaSieci() {
        domOdpowiada = null
        sprawdzonoMs = 0L
        poZmianie()
    }

    fun stanDrogi(): StanDrogi {
        val kiedy = sprawdzonoMs
        return StanDrogi(drogaTeraz(), maKlucz(), domOdpowiada,
            if (kiedy == 0L) null else System.currentTimeMillis() - kiedy)
    }

    /** Mierzy obie drogi kilkoma próbkami i zwraca raport. */
    fun zmierzDrogi(): String {
        pomiarDrog.zeruj()
        repeat(PROBEK) {
            if (pamiec.serwer.isNotEmpty()) dowodzi(pamiec.serwer, 2000L)
            if (maKlucz() && maPin()) {
                val t0 = System.nanoTime()
                val odp = siec.tunel(pamiec.tunelAdres, "GET", "/api/state", pamiec.pin, pamiec.klucz, null, 3000L)
                pomiarDrog.zapisz(Droga.TUNEL, (System.nanoTime() - t0) / 1_000_000, odp != null)
            }
        }
        return pomiarDrog.raport()
    }

    /** Cel gniazda na bieżącej drodze; null bez logowania. W tunelu powitanie niesie też klucz. */
    fun celWs(): CelWs? {
        if (!maPin()) return null
        val pin = pamiec.pin
        return if (drogaTeraz() == Droga.TUNEL) {
            CelWs(Droga.TUNEL, adresy.fizyczny(pamiec.tunelAdres),
                JSONObject().put("pin", pin).put("urzadzenie", pamiec.klucz).toString(), pin)
        } else CelWs(Droga.DOM, pamiec.serwer, pin, pin)
    }

    // --- kanały ---

    internal fun dyktKanal(zd: DyktKanal.Zdarzenia) =
        DyktKanal(otworz(siec::wsDyktuj, siec::wsDyktujTunel), ::zlyPin, zd)

    /** Dźwięk pulpitu: przed gniazdem komputer dostaje wariant (gdzie gra dźwięk). */
    internal fun dzwiekKanal(wariant: String, zd: DzwiekKanal.Zdarzenia) = DzwiekKanal(
        wariant,
        { w -> DzwiekPulpitu.cialo(w)?.let { api("POST", "/api/pulpit/dzwiek", JSONObject(it), 5000L) is Wynik.Ok } ?: false },
        otworz(siec::wsPulpitDzwiek, siec::wsPulpitDzwiekTunel), ::zlyPin, zd,
    )

    fun spiewKanal(zd: SpiewKanal.Zdarzenia) = SpiewKanal(otworz(siec::wsSpiew, null), ::zlyPin, zd)

    /** Śpiew u cudzego komputera: powitaniem jest kod gościa, PIN tego telefonu nie wychodzi. */
    fun spiewKanalGosc(adres: String, kod: String, zd: SpiewKanal.Zdarzenia) = SpiewKanal(
        { s -> adresy.dom(adres)?.let { siec.wsSpiew(it, s) }?.let { ws -> ws.send(kod); ws to kod } },
        {}, zd, gosc = true,
    )

    fun skokiKanal(zd: SkokiKanal.Zdarzenia) = SkokiKanal(otworz(siec::wsSkoki, null), ::zlyPin, zd)

    fun bitwaKanal(zd: BitwaKanal.Zdarzenia) = BitwaKanal(otworz(siec::wsBitwa, null), ::zlyPin, zd)

    fun deskKanal(zd: DeskKanal.Zdarzenia) = DeskKanal(otworz(siec::wsDesk, null), ::zlyPin, zd)

    fun bombKanal(zd: BombKanal.Zdarzenia) = BombKanal(otworz(siec::wsBomb, null), ::zlyPin, zd)

    fun rysujKanal(zd: RysujKanal.Zdarzenia) = RysujKanal(otworz(siec::wsRysuj, null), ::zlyPin, zd)

    /** Sesja pulpitu na bieżącej drodze; powitanie wysyła sama sesja. */
    fun pulpit(zd: PulpitSesja.Zdarzenia): PulpitSesja? {
        val cel = celWs() ?: return null
        val tunel = cel.droga == Droga.TUNEL
        val adres = if (tunel) pamiec.tunelAdres else pamiec.serwer
        return PulpitSesja(adres, cel.pin, zd,
            { s -> if (tunel) siec.wsPulpitTunel(adres, s) else siec.wsPulpit(adres, s) },
            { zlyPin(cel.pin) }, tunel, cel.powitanie)
    }

    /** Gniazdo /api/ws dla [Kursor]. */
    internal fun gniazdoKursora(s: WebSocketListener): Pair<WebSocket, String>? =
        otworz(siec::wsDom, siec::wsTunel)(s)

    /** Komputer odrzucił [wyslany] PIN: zapominamy go, o ile to wciąż ten zapisany. */
    internal fun zlyPin(wyslany: String?) {
        if (wyslany.isNullOrEmpty() || pamiec.pin != wyslany) return
        odrzucony = true
        pamiec.pin = ""
        poZmianie()
    }

    /** Droga teraz, bez sprawdzania sieci. */
    internal fun drogaTeraz(): Droga = when {
        !maKlucz() -> Droga.DOM
        pamiec.serwer.isEmpty() -> Droga.TUNEL
        else -> when (domOdpowiada) {
            true -> Droga.DOM
            false -> Droga.TUNEL
            null -> if (pamiec.droga == "tunel") Droga.TUNEL else Droga.DOM
        }
    }

    // --- wnętrze ---

    /**
     * Hook for a channel: opens its socket on the current route and sends the greeting first.
     * OkHttp queues the greeting until the socket is open, so it is always the first frame. A
     * channel with no tunnel variant gets null away from home.
     */
    private fun otworz(
        dom: (String, WebSocketListener) -> WebSocket?,
        tunel: ((String, WebSocketListener) -> WebSocket?)?,
    ): (WebSocketListener) -> Pair<WebSocket, String>? = { s ->
        celWs()?.let { cel ->
            val ws = if (cel.droga == Droga.TUNEL) tunel?.invoke(pamiec.tunelAdres, s) else dom(pamiec.serwer, s)
            ws?.send(cel.powitanie)
            ws?.let { it to cel.pin }
        }
    }

    /** Droga dla zapytania; z kluczem, gdy dom dawno nie był sprawdzany, sprawdza go teraz. */
    private fun droga(): Droga {
        if (maKlucz() && pamiec.serwer.isNotEmpty() &&
            (domOdpowiada == null || System.currentTimeMillis() - sprawdzonoMs > WAZNE_MS)) sprawdzDom()
        return drogaTeraz()
    }

    private fun sprawdzDom() {
        ustawDom(dowodzi(pamiec.serwer))
    }

    /**
     * Asks the computer at [adres] to prove it knows this phone's key; no PIN is sent. The time
     * goes into the home figures.
     */
    private fun dowodzi(adres: String, limitMs: Long = 1500L): Boolean {
        val wyzwanie = Dowod.noweWyzwanie()
        val t0 = System.nanoTime()
        val odp = siec.dom(adres, "GET", "/api/dowod?w=$wyzwanie", null, null, limitMs)
        pomiarDrog.zapisz(Droga.DOM, (System.nanoTime() - t0) / 1_000_000, odp != null)
        val klucz = pamiec.klucz
        return odp != null && odp.kod == 200 && klucz.isNotEmpty() &&
            Dowod.pasuje(odp.tresc, Dowod.podpis(klucz, wyzwanie))
    }

    private fun ustawDom(ok: Boolean) {
        val przed = drogaTeraz()
        domOdpowiada = ok
        sprawdzonoMs = System.currentTimeMillis()
        val po = drogaTeraz()
        if (po != przed) {
            pamiec.droga = if (po == Droga.TUNEL) "tunel" else "dom"
            poZmianie()
        }
    }

    /** Przy parowaniu z kluczem: komputer, który nie zna klucza, to inny komputer (409). */
    private fun inny(adres: String, zgoda: Boolean): Wynik? =
        if (!zgoda && maKlucz() && !dowodzi(adres)) Wynik.Blad(409, INNY) else null

    private fun przyjmijKlucz(w: Wynik.Ok, tunel: String): Wynik {
        val klucz = w.json?.optString("klucz") ?: ""
        if (!KLUCZ.matches(klucz)) return Wynik.Blad(w.kod, "")
        pamiec.klucz = klucz
        pamiec.tunelAdres = tunel
        // Odpowiedź przyszła z domu, więc dom jest tym komputerem.
        ustawDom(true)
        poZmianie()
        return w
    }

    private fun zapomnijKlucz() {
        pamiec.klucz = ""
        pamiec.tunelAdres = ""
        pamiec.droga = "dom"
        domOdpowiada = null
        sprawdzonoMs = 0L
    }

    /** Stan komputera po połączeniu; gdy się nie uda, zostaje odpowiedź parowania. */
    private fun stan(parowanie: Wynik.Ok): Wynik = api("GET", "/api/state") as? Wynik.Ok ?: parowanie

    /**
     * Maps a raw reply: no reply is BrakSieci, 2xx is Ok, 401 is a rejected PIN (forgotten when it
     * was the stored one), 403 through the tunnel is an unknown away key (forgotten), 429 with
     * Retry-After is Blokada, and anything else is Blad with the computer's "detail" text.
     */
    private fun wynik(odp: Odp?, tunel: Boolean, pin: String?): Wynik {
        if (odp == null) return Wynik.BrakSieci
        return when {
            odp.kod in 200..299 -> Wynik.Ok(odp.kod, odp.tresc)
            odp.kod == 401 -> { zlyPin(pin); Wynik.ZlyPin }
            odp.kod == 403 && tunel -> {
                zapomnijKlucz()
                poZmianie()
                Wynik.KluczNiewazny
            }
            odp.kod == 429 && odp.retryAfter != null -> Wynik.Blokada(odp.retryAfter.coerceIn(1, 3600))
            else -> Wynik.Blad(odp.kod, opis(odp.tresc))
        }
    }

    private fun opis(tresc: String): String =
        ((try { JSONObject(tresc).opt("detail") } catch (_: Exception) { null }) as? String ?: "").take(300)

    companion object {
        /** Tekst 409, gdy komputer nie zna klucza telefonu (porównywany przez ekran parowania). */
        const val INNY = "To inny komputer niż ten, z którym telefon był połączony."
        private const val CO_SPRAWDZ_MS = 10_000L   // co ile tyk sprawdza dom
        private const val WAZNE_MS = 60_000L        // jak długo wynik sprawdzenia starcza zapytaniom
        private const val SAMO_MS = 60_000L         // odstęp prób samoPolacz
        private const val PROBEK = 5
        private val PIN = Regex("^[ -~]{1,64}$")
        private val KLUCZ = Regex("^[A-Za-z0-9_-]{20,200}$")
        private val ZETON = Regex("^[A-Za-z0-9_-]{8,200}$")
        private val QR = Regex("^http://([^/?#@]{1,300})/?#kod=([0-9]{6})$", RegexOption.IGNORE_CASE)

        /**
         * Tunel testowy: gdy ustawiony (przez test albo uruchomienie przy zastępczym komputerze),
         * [nowe] przyjmuje adresy pętli zwrotnej. W zwykłej aplikacji zawsze null.
         */
        @Volatile var testowy: TunelTestowy? = null
            set(t) = synchronized(this) {
                // Hak testów może przyjść już po zbudowaniu łącza (Pilot.start buduje je w tle):
                // wtedy przełącza też ostatnio zbudowane.
                field = t
                ostatnie?.get()?.let { it.adresy = Adresy(t); it.siec = Siec(it.adresy) }
            }
        private var ostatnie: java.lang.ref.WeakReference<Lacze>? = null

        fun nowe(pamiec: Pamiec, test: TunelTestowy? = null): Lacze = synchronized(this) {
            Lacze(pamiec, test ?: testowy).also { ostatnie = java.lang.ref.WeakReference(it) }
        }
    }
}
