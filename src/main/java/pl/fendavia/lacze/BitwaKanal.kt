/*
 * Keeps a battle WebSocket channel to a computer open and talks a small JSON protocol over it.
 * `start` opens a connection with `polacz` and runs a daemon keep-alive thread. `polacz` gets its
 * socket from the injected `otworz` and installs a listener that parses incoming frames and
 * reports them to `Zdarzenia`. Outgoing commands are built by validating companion builders and
 * leave through `wyslij`, which sends only after the computer's `ok` frame has set `gotowy`.
 * Held-back cursor frames go out only when the caller keeps calling `doslij`. Every thread and
 * listener captures the `pokolenie` value it started with and quits once `stop` has bumped it.
 */
package pl.fendavia.lacze

import java.util.Locale
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kanał bitwy — osobny WebSocket do komputera. Ramki wysyłane przez telefon
 * są budowane i sprawdzane w `companion` (zła ramka = `null`, nic nie leci),
 * odpowiedzi (`ok`, `stan`, `odp`) trafiają do [Zdarzenia].
 *
 * Otwarcie gniazda robi `otworz`, więc sam protokół da się testować bez sieci.
 *
 *  - pokolenie (`polacz`): każde połączenie zna swoje pokolenie, a wiadomości
 *    i zamknięcia starszego pokolenia są pomijane,
 *  - galka/kursor są ograniczane (`GALKA_MS`/`KURSOR_MS`) i deduplikowane;
 *    z `teraz` ramka idzie od razu.
 */
class BitwaKanal(
    /** Otwiera WS bitwy. Drugi element to PIN użyty do połączenia —
     *  przy odrzuceniu z `401` kanał go oddaje do `zlyPin`.
     *  `null` = połączenie teraz niemożliwe. */
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    /** Dostaje PIN odrzucony przez komputer (zamknięcie 1008 z powodem "401"). */
    private val zlyPin: (pin: String) -> Unit,
    private val zd: Zdarzenia,
) {
    /**
     * Zdarzenia kanału. Przychodzą z wątku OkHttpa.
     */
    interface Zdarzenia {
        /** Połączono — nr gracza (1/2) i flaga `scena` z ramki `ok`. */
        fun polaczono(gracz: Int, scena: Boolean)
        /** Połączenie padło albo jest niedostępne; `powod` do pokazania. */
        fun rozlaczono(powod: String)
        /** Komenda przyjęta albo odrzucona (+ powód). */
        fun odpowiedz(ok: Boolean, powod: String)
        /** Stan od komputera: `tryb` to menu/gra/brak, `s` tylko w grze,
         *  `zdarzenia` = hasła z `ZDARZENIA` (max 20). */
        fun stan(tryb: String, s: BitwaStan?, zdarzenia: List<String>)
    }

    /** Rośnie przy `stop`; wątki i słuchacze starszego pokolenia kończą się bez efektu. */
    @Volatile private var pokolenie = 0

    /**
     * Current socket. It is set at the end of `polacz` and cleared by `stop` and by `koniec` when
     * the connection ends.
     */
    @Volatile
    private var ws: WebSocket? = null

    /**
     * True only after an `ok` frame on the current connection. It gates every send in `wyslij`.
     */
    @Volatile private var gotowy = false
    /**
     * True between `start` and `stop`. It stops a second `start` from running and keeps `polacz`
     * from opening a socket once stopped.
     */
    @Volatile private var dziala = false

    /**
     * The starting value "{}" never equals a real joystick frame, so the first direction always
     * passes the duplicate check.
     */
    private var galkaOst = "{}"
    private var galkaMs = 0L
    private var kursorOst = ""
    private var kursorMs = 0L
    /**
     * Newest cursor frame held back by the rate limit. A newer throttled frame overwrites it, so
     * only the latest position is ever sent late.
     */
    private var kursorCzeka: String? = null

    /** Rusza kanał i utrzymuje go do `stop` — co `ZYJE_MS` wysyła ramkę "zyje". */
    fun start() {
        // Setting `dziala` and reading the generation under one lock ties the keep-alive thread to
        // this run. While the channel is running, a repeated `start` returns here.
        val mojePokolenie = synchronized(this) {
            if (dziala) return
            dziala = true
            pokolenie
        }
        polacz()
        Thread {
            while (true) {
                try {
                    Thread.sleep(ZYJE_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // After `stop`, or after `stop` followed by a new `start`, the old thread sees a
                // changed `pokolenie` and ends. This keeps two keep-alive loops from running at
                // once.
                if (!dziala || mojePokolenie != pokolenie) return@Thread
                wyslij(ramkaProsta("zyje"))
            }
        }.apply { isDaemon = true }.start()
    }

    /** Zamyka gniazdo i unieważnia bieżące pokolenie. */
    fun stop() {
        synchronized(this) {
            dziala = false
            pokolenie++
        }
        // Clearing `gotowy` before closing makes sends from other threads fail at once. The later
        // close callback finds a newer `pokolenie` in `koniec`, so it schedules no reconnect.
        gotowy = false
        ws?.close(1000, null)
        ws = null
    }

    /** Kierunek ruchu. Ramka taka sama jak ostatnia nie leci, a częściej
     *  niż co `GALKA_MS` — tylko z `teraz`. */
    fun galka(dx: Double, dy: Double, teraz: Boolean) {
        // Coordinates are formatted to two decimals, so jitter such as dx 0.301 then 0.304 gives
        // the same "0.30" frame and is dropped. A joystick frame that arrives too soon is thrown
        // away, not queued.
        val ramka = ramkaGalka(dx, dy)
        if (ramka == galkaOst) return
        // `nanoTime` gives monotonic milliseconds, so changes to the wall clock don't disturb the
        // spacing.
        val now = System.nanoTime() / 1_000_000
        if (teraz || now - galkaMs >= GALKA_MS) {
            // The last frame and its time are stored only after a successful send. A frame refused
            // while disconnected is therefore not treated as a duplicate later.
            if (wyslij(ramka)) {
                galkaOst = ramka
                galkaMs = now
            }
        }
    }

    /** Pozycja kursora. Powtórki są pomijane, a ramka za szybka po
     *  poprzedniej czeka na `doslij`. */
    fun kursor(x: Double, y: Double, teraz: Boolean = false) {
        val ramka = ramkaKursor(x, y)
        // When the position equals the last one sent, the computer already has it, so any waiting
        // frame is dropped as well.
        if (ramka == kursorOst) {
            kursorCzeka = null
            return
        }
        val now = System.nanoTime() / 1_000_000
        // Example: with the last send at 100 ms, a call at 110 ms gives 10 < 20, so the frame
        // waits, and a `doslij` at 120 ms or later sends it.
        if (teraz || now - kursorMs >= KURSOR_MS) {
            if (wyslij(ramka)) {
                kursorOst = ramka
                kursorMs = now
                kursorCzeka = null
            }
        } else {
            // za wcześnie — zostaje do wysłania przez `doslij`
            kursorCzeka = ramka
        }
    }

    /** Wysyła czekającą ramkę kursora, gdy minęło `KURSOR_MS`. */
    fun doslij() {
        val r = kursorCzeka ?: return
        val now = System.nanoTime() / 1_000_000
        // If the send fails, the frame stays in `kursorCzeka` and the next `doslij` tries it
        // again.
        if (now - kursorMs >= KURSOR_MS && wyslij(r)) {
            kursorOst = r
            kursorMs = now
            kursorCzeka = null
        }
    }

    /**
     * Each of these returns `false` when the builder rejects the arguments (the frame is `null`)
     * or the channel isn't ready yet.
     */
    fun wybierz(nr: Int, dolozyc: Boolean) = wyslij(ramkaWybierz(nr, dolozyc))
    fun rozkaz(r: String) = wyslij(ramkaProsta(r))
    fun kup(j: Int, ludzie: Int) = wyslij(ramkaKup(j, ludzie))
    fun ulepsz(nr: Int) = wyslij(ramkaOddzial(true, nr))
    fun dowodca(nr: Int) = wyslij(ramkaOddzial(false, nr))
    fun nowaPartia(m: Int, p: Int) = wyslij(ramkaStart(m, p))

    /** Wysyła tylko po `ok` i tylko poprawną ramkę (`null` = odrzucona). */
    private fun wyslij(r: String?): Boolean =
        ws?.takeIf { gotowy && r != null }?.send(r!!) ?: false

    /**
     * Every connection attempt captures the current generation. The listener and the retry threads
     * compare against it, so callbacks from a replaced socket do nothing.
     */
    private fun polacz() {
        val mojePokolenie = synchronized(this) {
            if (!dziala) return
            pokolenie
        }
        // PIN tego połączenia — trafia do `zlyPin`, gdy komputer go odrzuci
        var pinLaczacy = ""
        // `pinLaczacy` is still empty while `otworz` runs. It is filled in after `otworz` returns
        // and read only when the connection closes.
        val wyniki = otworz(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // wiadomości starszego połączenia są pomijane
                if (mojePokolenie != pokolenie) return
                // Text that isn't valid JSON, and objects with an unknown `t`, are ignored.
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (j.optString("t")) {
                    "ok" -> {
                        gotowy = true
                        // Resetting `galkaOst` means the next joystick frame is sent even if it
                        // matches the last direction sent before the reconnect.
                        galkaOst = "{}" // po nowym połączeniu kierunek resetuj siłą
                        // Any `id` other than 2, including a missing one, is reported as player 1.
                        zd.polaczono(j.optInt("id").takeIf { it == 2 } ?: 1, j.optBoolean("scena"))
                    }
                    "stan" -> {
                        // nieznany tryb = menu; "gra" bez czytelnego stanu też idzie jako menu
                        val tryb = j.optString("tryb").takeIf { it in setOf("menu", "gra", "brak") } ?: "menu"
                        val stan = if (tryb == "gra") czytajStan(j.optJSONObject("s")) else null
                        // Example: `{"t":"stan","tryb":"gra"}` with no `s` object makes
                        // `czytajStan` return null, so listeners get "menu" and a null state. A
                        // non-null state always arrives with "gra".
                        val tryb2 = if (tryb != "gra" || stan != null) tryb else "menu"
                        zd.stan(tryb2, stan, czytajZdarzenia(j.optJSONArray("z")))
                    }
                    "odp" -> zd.odpowiedz(j.optBoolean("ok"), j.optString("p", "").take(60))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The PIN rejection is reported before the close is classified below.
                if (code == 1008 && reason == "401") zlyPin(pinLaczacy)
                // Completes the close handshake the computer started.
                webSocket.close(1000, null)
                // 1008 i 1013 to odmowa komputera — wtedy bez ponawiania
                val (powod, ponow) = when (code) {
                    // Code 1008 with reason "401" means a bad PIN. Any other 1008 reason means the
                    // battle isn't available.
                    1008 -> Pair(if (reason == "401") "Zły PIN" else "Bitwa niedostępna (tylko w domu)", false)
                    1013 -> Pair("W bitwie gra już dwóch graczy", false)
                    else -> Pair("Łączę z bitwą…", true)
                }
                koniec(powod, ponownie = ponow)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Transport failures always retry, unlike refusals from the computer.
                koniec("Brak połączenia z komputerem", ponownie = true)
            }

            private var zakonczone = false

            // The retry thread checks the generation again after sleeping, so a `stop` during the
            // wait cancels the reconnect.
            private fun koniec(powod: String, ponownie: Boolean) {
                // tylko bieżące pokolenie, i tylko raz na gniazdo
                synchronized(this) {
                    if (mojePokolenie != pokolenie || zakonczone) return
                    zakonczone = true
                }
                gotowy = false
                this@BitwaKanal.ws = null
                zd.rozlaczono(powod)
                if (ponownie) {
                    Thread {
                        Thread.sleep(PONOW_MS)
                        if (mojePokolenie == pokolenie) polacz()
                    }.apply { isDaemon = true }.start()
                }
            }
        })
        // When `otworz` gives no socket, the next attempt waits `PONOW_MS * 2`, which is 4000 ms.
        if (wyniki == null) {
            // połączenie teraz niemożliwe — spróbuj znowu za chwilę
            zd.rozlaczono("Bitwa działa tylko w domu, w tej samej sieci co komputer")
            Thread {
                Thread.sleep(PONOW_MS * 2)
                if (mojePokolenie == pokolenie) polacz()
            }.apply { isDaemon = true }.start()
            return
        }
        pinLaczacy = wyniki.second
        synchronized(this) {
            // `stop` ran while `otworz` was opening this socket
            if (mojePokolenie != pokolenie) {
                wyniki.first.close(1000, null)
                return
            }
            ws = wyniki.first
        }
    }

    /**
     * The builders and parsers here have no state and need no socket. An invalid argument gives
     * `null` instead of a frame.
     */
    companion object {
        /** Minimalne odstępy między ramkami gałki i kursora. */
        const val GALKA_MS = 50L
        const val KURSOR_MS = 20L

        /** Co tyle leci ramka "zyje". */
        const val ZYJE_MS = 20_000L

        /** Odstęp ponowienia po utracie połączenia. */
        const val PONOW_MS = 2000L

        /**
         * Commands allowed through `rozkaz`. For any other string `ramkaProsta` returns `null`, so
         * nothing is sent.
         */
        private val PROSTE = setOf(
            "wa", "wn", "a", "i", "s", "b", "z", "p",
            "menu",
            "zyje",
        )

        /** Rodzaje jednostek; indeks to `j` w ramce kupna. */
        val RODZAJE = listOf("piech", "pik", "luk", "kon", "ryc")

        /** Hasła zdarzeń przepuszczane do widoku. */
        val ZDARZENIA = setOf(
            "walka", "zginal",
            "zamek",
            "rycerze",
            "gotowe",
            "ucieka",
            "poziom",
            "dowodca",
            "zamekPoziom",
            "koniec",
        )

        /** Kierunek ucięty do ±1. */
        private fun liczba(x: Double) =
            String.format(Locale.ROOT, "%.2f", if (x.isFinite()) x.coerceIn(-1.0, 1.0) else 0.0)

        /** Współrzędna pola bitwy ucięta do 0..max. */
        private fun wspolrzedna(x: Double, max: Double) =
            String.format(Locale.ROOT, "%.2f", if (x.isFinite()) x.coerceIn(0.0, max) else 0.0)

        /**
         * `Locale.ROOT` keeps the decimal point a dot. Example: `ramkaKursor(25.0, -3.0)` gives
         * `{"r":"c","x":20.00,"y":0.00}`, and NaN becomes 0.00.
         */
        fun ramkaKursor(x: Double, y: Double) = "{\"r\":\"c\",\"x\":${wspolrzedna(x, 20.0)},\"y\":${wspolrzedna(y, 11.0)}}"
        /**
         * Example: `ramkaGalka(0.5, -2.0)` gives `{"r":"g","dx":0.50,"dy":-1.00}`.
         */
        fun ramkaGalka(dx: Double, dy: Double) = "{\"r\":\"g\",\"dx\":${liczba(dx)},\"dy\":${liczba(dy)}}"
        /**
         * Only unit numbers 1..10 are allowed, and `dolozyc` is sent as 1 or 0.
         */
        fun ramkaWybierz(nr: Int, dolozyc: Boolean) =
            if (nr in 1..10) "{\"r\":\"w\",\"nr\":$nr,\"d\":${if (dolozyc) 1 else 0}}" else null

        fun ramkaProsta(r: String) = if (r in PROSTE) "{\"r\":\"$r\"}" else null
        /**
         * `j` must be an index into `RODZAJE` (0..4), and the unit size must be exactly 8 or 16.
         */
        fun ramkaKup(j: Int, ludzie: Int) =
            if (j in RODZAJE.indices && (ludzie == 8 || ludzie == 16)) "{\"r\":\"k\",\"j\":$j,\"l\":$ludzie}" else null
        /**
         * Unlike `ramkaWybierz`, this allows `nr` 0. The frame type is "u" for upgrade and "d" for
         * commander.
         */
        fun ramkaOddzial(ulepsz: Boolean, nr: Int) =
            if (nr in 0..10) "{\"r\":\"${if (ulepsz) "u" else "d"}\",\"nr\":$nr}" else null
        /**
         * `m` must be in 0..2 and `p` in 0..3, otherwise no frame is built.
         */
        fun ramkaStart(m: Int, p: Int) =
            if (m in 0..2 && p in 0..3) "{\"r\":\"start\",\"m\":$m,\"p\":$p}" else null

        /** Tekst ze stanu, przycięty do `max` znaków. */
        private fun tekst(j: JSONObject, k: String, max: Int = 40) = j.optString(k, "").take(max)

        /** Liczba ze stanu w zakresie; brak pola albo nieskończoność = `min`. */
        private fun ulamek(j: JSONObject, k: String, min: Double, max: Double): Double {
            // A missing field gives `min`, and so does a NaN or infinite value. Example: `hp` of
            // 150 becomes 100.0.
            val v = j.optDouble(k, min)
            return if (v.isFinite()) v.coerceIn(min, max) else min
        }

        fun czytajZdarzenia(z: JSONArray?): List<String> {
            if (z == null) return emptyList()
            val out = ArrayList<String>()
            // At most the first 20 entries are examined. Non-object entries and unknown tags are
            // skipped, so the result can be shorter.
            for (i in 0 until minOf(z.length(), 20)) {
                val h = z.optJSONObject(i)?.optString("t") ?: continue
                if (h in ZDARZENIA) out += h
            }
            return out
        }

        /** `null`, gdy stanu nie ma albo brak w nim listy oddziałów. */
        fun czytajStan(s: JSONObject?): BitwaStan? {
            if (s == null) return null
            // Without a unit list the whole state is rejected, and the listener then reports menu
            // mode.
            val odJ = s.optJSONArray("oddzialy") ?: return null

            // ── ZAMEK ────────────────────────────────────────────────────────
            val zj = s.optJSONObject("zamek") ?: JSONObject()
            // When there is no `rozbudowa` object, `rozbudowaS` stays null.
            val rozb = zj.optJSONObject("rozbudowa")
            val zamek = BitwaStan.Zamek(
                poziom = zj.optInt("poziom", 1).coerceIn(1, 9),
                procent = zj.optInt("procent", 100).coerceIn(0, 100),
                brama = tekst(zj, "brama", 20),
                rozbudowaS = rozb?.let { ulamek(it, "zostalo", 0.0, 9999.0) },
            )

            // ── ODDZIAŁY ─────────────────────────────────────────────────────
            val oddzialy = ArrayList<BitwaStan.Oddzial>()
            // At most 20 entries are read, and entries whose `nr` is outside 1..10 are dropped.
            // Duplicate numbers are kept.
            for (i in 0 until minOf(odJ.length(), 20)) {
                val o = odJ.optJSONObject(i) ?: continue
                val nr = o.optInt("nr", 0)
                if (nr !in 1..10) continue
                oddzialy += BitwaStan.Oddzial(
                    nr = nr,
                    rodzaj = tekst(o, "rodzaj", 10),
                    wybrany = o.optBoolean("wybrany"),
                    stan = tekst(o, "stan", 24),
                    wZamku = o.optBoolean("wZamku"),
                    hp = ulamek(o, "hp", 0.0, 100.0),
                    poziom = o.optInt("poziom", 0).coerceIn(0, 9),
                    ludzie = o.optInt("ludzie", 0).coerceIn(0, 99),
                    ludzieMax = o.optInt("ludzieMax", 8).coerceIn(0, 99),
                    dowodca = o.optBoolean("dowodca"),
                    cenaUlepszenia = o.optInt("cenaUlepszenia", 0).coerceIn(0, 999_999),
                )
            }
            // Units are listed by number whatever order the computer sent them in.
            oddzialy.sortBy { it.nr }

            // ── KOLEJKA ──────────────────────────────────────────────────────
            val kolejka = ArrayList<BitwaStan.Kolejka>()
            val kj = s.optJSONArray("kolejka") ?: JSONArray()
            // At most 10 queue entries are read, and non-object entries are skipped.
            for (i in 0 until minOf(kj.length(), 10)) {
                val k = kj.optJSONObject(i) ?: continue
                kolejka += BitwaStan.Kolejka(
                    co = tekst(k, "co", 10),
                    rodzaj = tekst(k, "rodzaj", 10),
                    ludzie = k.optInt("ludzie", 8).coerceIn(0, 99),
                    postep = ulamek(k, "postep", 0.0, 100.0),
                )
            }

            // Tylko znane klucze: rodzaje, dowódca i zamek.
            val ceny = s.optJSONObject("ceny") ?: JSONObject()
            val cenyM = HashMap<String, Int>()
            // The map always holds all seven keys, and a missing price is stored as 0.
            for (klucz in RODZAJE + listOf("dowodca", "zamek")) {
                cenyM[klucz] = ceny.optInt(klucz, 0).coerceIn(0, 999_999)
            }

            // ── WYNIK ────────────────────────────────────────────────────────
            val k = s.optJSONObject("koniec")
            // The result is null when there is no `koniec` object. `zwyciezca` defaults to -1 and
            // is not clamped.
            val koniec = k?.let {
                BitwaStan.Koniec(
                    zwyciezca = it.optInt("zwyciezca", -1),
                    powod = tekst(it, "powod", 20),
                    czasS = it.optInt("czas", 0).coerceIn(0, 999_999),
                )
            }
            // bez kursora w stanie — środek pola
            val kursor = s.optJSONObject("kursor")
            val czasJednej = s.optInt("zostalo", 0).coerceIn(0, 99_999)
            // `gracz` here is clamped to 0..1, unlike the 1 or 2 that `polaczono` reports from the
            // `ok` frame.
            val gracz = s.optInt("gracz", 0).coerceIn(0, 1)

            return BitwaStan(
                gracz = gracz,
                zloto = s.optInt("zloto", 0).coerceIn(0, 9_999_999),
                zostalo = czasJednej,
                limit = s.optInt("limit", 10).coerceIn(1, 10),
                pauza = s.optBoolean("pauza"),
                kursorX = kursor?.let { ulamek(it, "x", 0.0, 20.0) } ?: 10.0,
                kursorY = kursor?.let { ulamek(it, "y", 0.0, 11.0) } ?: 5.5,
                zamek = zamek,
                oddzialy = oddzialy,
                kolejka = kolejka,
                ceny = cenyM,
                koniec = koniec,
            )
        }
    }
}
