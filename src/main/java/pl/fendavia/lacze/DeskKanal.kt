/*
 * Keeps a WebSocket control link to a desktop game alive: start opens it through the injected
 * otworz, a daemon thread sends a heartbeat every 20 s, and listener callbacks report readiness,
 * game state and disconnects through Zdarzenia. Every thread and listener captures the pokolenie
 * value current when it began and does nothing once stop has bumped it, so a stop followed by
 * start leaves old loops inert. Pointer movement is accumulated by ruch and flushed by doslijRuch,
 * while rozkaz numbers commands; both send only after the peer's ok frame has set gotowy.
 */
package pl.fendavia.lacze

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Kanał WebSocket sterowania Desk Defence.
 *
 * Ruch jest sumowany i wysyłany w ramkach obciętych do ±300 px. Komendy dostają rosnące id
 * w obrębie sesji.
 */
class DeskKanal(
    /** Otwiera WebSocket; zwraca gniazdo i wysłany PIN albo null, gdy łącza nie ma. */
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    /** Wołane z PIN-em odrzuconym przez komputer (401). */
    private val zlyPin: (String) -> Unit,
    private val zd: DeskKanal.Zdarzenia,
) {
    companion object {
        const val CO_MS = 33L
        /**
         * Interval between heartbeat frames sent by the thread started in start.
         */
        const val ZYJE_MS = 20_000L
        /**
         * Delay before reconnecting after a dropped link; when otworz yields no link the wait is
         * doubled to 4 s.
         */
        const val PONOW_MS = 2_000L
        private const val MAKS = 300

        /**
         * Clamps each axis separately, e.g. (450, -10) gives dx 300 and dy -10; returns null when
         * both are zero, so idle ticks send nothing.
         */
        fun ramkaRuch(dx: Int, dy: Int): String? {
            val x = dx.coerceIn(-MAKS, MAKS)
            val y = dy.coerceIn(-MAKS, MAKS)
            return if (x == 0 && y == 0) null else """{"r":"m","dx":$x,"dy":$y}"""
        }

        /** Rozkazy dozwolone w [ramkaProsta]; inne są odrzucane lokalnie. */
        val PROSTE = setOf("k", "f", "p", "x", "d")

        /** Przy id mniejszym od 1 ramka wychodzi bez id. */
        fun ramkaProsta(r: String, id: Int): String? =
            if (r !in PROSTE) null
            else if (id in 1..Int.MAX_VALUE) """{"r":"$r","id":$id}""" else """{"r":"$r"}"""

        /** Czyta stan gry z ramki, przycinając wartości; nieznana mapa staje się zeszytem. */
        fun czytajStan(j: JSONObject): DeskStan {
            // Every number is clamped and every string whitelisted or truncated; e.g. speed 7
            // becomes 4, a missing nextIn or pad becomes -1, and any result other than win or loss
            // becomes empty.
            return DeskStan(
                zycie = j.optInt("lives").coerceIn(0, 999),
                monety = j.optInt("money").coerceIn(0, 999_999),
                fala = j.optInt("wave").coerceIn(0, 99),
                fal = j.optInt("waves").coerceIn(0, 99),
                zaS = j.optInt("nextIn", -1).coerceIn(-1, 9999),
                mozeFala = j.optBoolean("canWave"),
                falaTrwa = j.optBoolean("waveBusy"),
                pauza = j.optBoolean("paused"),
                szybkosc = j.optInt("speed", 1).coerceIn(1, 4),
                cicho = j.optBoolean("muted"),
                gra = j.optBoolean("running"),
                wynik = j.optString("result").takeIf { it == "win" || it == "loss" } ?: "",
                mapa = if (j.optString("map") == "biurko") "biurko" else "zeszyt",
                pole = j.optInt("pad", -1).coerceIn(-1, 99),
                napis = j.optString("label").take(60),
                podpowiedz = j.optString("hint").take(60),
                ackId = j.optInt("ackId").coerceAtLeast(0),
                ackOk = j.optBoolean("ackOk", true),
            )
        }
    }

    /**
     * Called from WebSocket listener callbacks and from polacz, which runs on the caller of start
     * or on a reconnect thread, so implementations cannot rely on a single thread.
     */
    interface Zdarzenia {
        fun polaczono(scena: Boolean)

        fun rozlaczono(powod: String)

        fun stan(s: DeskStan)
    }

    /**
     * True between start and stop; background threads read it without the lock to decide whether
     * to continue.
     */
    @Volatile private var dziala = false

    @Volatile private var ws: WebSocket? = null

    /**
     * Rośnie przy [stop]; wątki i słuchacze starszego pokolenia przestają wtedy działać.
     */
    @Volatile private var pokolenie = 0

    /**
     * Set only by an ok frame and cleared on stop or disconnect; wyslij drops everything while it
     * is false, so commands issued before the handshake return 0.
     */
    @Volatile private var gotowy = false

    private var resztaX = 0f
    private var resztaY = 0f
    /**
     * Last command id; wraps from 1,000,000,000 back to 1, so it never becomes 0, which
     * ramkaProsta would send without an id.
     */
    private var numer = 0

    /** Uruchamia łącze. Bezpieczne powtórne wywołanie; drugi start nic nie dokłada. */
    fun start() {
        // Reading the flag and the generation under one lock makes a repeated start return early
        // and ties the heartbeat thread to the generation it began in.
        val mojeId = synchronized(this) {
            if (dziala) return
            dziala = true
            pokolenie
        }
        polacz()
        Thread {
            // Co ZYJE_MS ms wysyła sygnał życia, dopóki trwa to samo pokolenie.
            while (true) {
                try {
                    Thread.sleep(ZYJE_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // The check comes after the sleep, so after stop the thread still waits up to 20 s
                // before exiting, even if start runs again in the meantime.
                if (!dziala || mojeId != pokolenie) return@Thread
                wyslij("""{"r":"zyje"}""")
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // Bumping the generation under the lock invalidates the old heartbeat thread, the listener
        // and any pending reconnect before the socket is closed.
        synchronized(this) {
            dziala = false
            pokolenie++
        }
        gotowy = false
        // Any listener callback that follows this close sees a changed generation and neither
        // reports nor reconnects.
        ws?.close(1000, null)
        ws = null
    }

    /** Żegna się z komputerem i zamyka łącze. */
    fun koniec() {
        // The farewell goes out before stop clears ws and gotowy; in the reverse order wyslij
        // would drop it.
        wyslij("""{"r":"koniec"}""")
        stop()
    }

    /** Sumuje ruch bez wysyłania; wartości nieskończone i NaN są pomijane. */
    @Synchronized
    fun ruch(dxDp: Float, dyDp: Float) {
        if (dxDp.isFinite()) resztaX += dxDp
        if (dyDp.isFinite()) resztaY += dyDp
    }

    /** Wysyła skumulowany ruch; niewysłana reszta zostaje do następnej ramki. */
    @Synchronized
    fun doslijRuch() {
        // toInt truncates toward zero, e.g. 12.8 sends 12 and keeps 0.8; anything beyond 300 is
        // kept for later frames.
        val dx = resztaX.toInt().coerceIn(-MAKS, MAKS)
        val dy = resztaY.toInt().coerceIn(-MAKS, MAKS)
        val ramka = DeskKanal.ramkaRuch(dx, dy) ?: return
        // Ruch bez łącza czyści akumulator.
        if (wyslij(ramka)) {
            resztaX -= dx
            resztaY -= dy
        } else {
            resztaX = 0f
            resztaY = 0f
        }
    }

    /** Wysyła rozkaz. Zwraca id wysłanej komendy albo 0, gdy wysłanie się nie udało. */
    @Synchronized
    fun rozkaz(r: String): Int {
        // Flushes pending movement first, so the peer receives it before the command frame.
        if (r == "k") doslijRuch()
        numer = if (numer < 1_000_000_000) numer + 1 else 1
        // For an unknown rozkaz, ramkaProsta returns null, wyslij fails and 0 is returned, though
        // numer has still advanced.
        return if (wyslij(DeskKanal.ramkaProsta(r, numer))) numer else 0
    }

    private fun wyslij(s: String?): Boolean {
        val g = ws ?: return false
        // False when there is no socket, before the ok handshake, for a null frame, or when send
        // refuses.
        return gotowy && s != null && g.send(s)
    }

    private fun polacz() {
        val mojeId = synchronized(this) {
            if (!dziala) return
            pokolenie
        }
        // PIN wysłany przy tej próbie; po 401 trafia do zlyPin.
        var wyslanyPin = ""
        val s =
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (mojeId != pokolenie) return // ramka starszego pokolenia
                    val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                    // Frames with an unknown t are ignored; ok marks the link ready and passes on
                    // the scena flag.
                    when (j.optString("t")) {
                        "ok" -> {
                            gotowy = true
                            zd.polaczono(j.optBoolean("scena"))
                        }

                        "stan" -> zd.stan(DeskKanal.czytajStan(j))
                    }
                }

                // 1008 z powodem "401" oznacza zły PIN.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (code == 1008 && reason == "401") zlyPin(wyslanyPin)
                    // Answers the peer's close so that the socket finishes shutting down.
                    webSocket.close(1000, null)
                    // This resolves to the listener's private koniec, not DeskKanal.koniec;
                    // reconnect is skipped for policy closes (1008) and when another phone has
                    // taken over.
                    koniec(
                        when {
                            code == 1008 && reason == "401" -> "Zły PIN"
                            code == 1008 -> "Desk Defence niedostępne (tylko w domu)"
                            reason == "zastapiony" -> "Gra przeszła na inny telefon"
                            else -> "Łączę z grą…"
                        },
                        ponowic = code != 1008 && reason != "zastapiony"
                    )
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Every transport failure is treated as temporary and retried after PONOW_MS.
                    koniec("Brak połączenia z komputerem", ponowic = true)
                }

                private var zakonczone = false

                private fun koniec(powod: String, ponowic: Boolean) {
                    synchronized(this) {
                        if (mojeId != pokolenie || zakonczone) return // po stop() i po pierwszym końcu nic nie robi
                        zakonczone = true
                    }
                    gotowy = false
                    // Clearing ws makes wyslij fail at once, so doslijRuch discards accumulated
                    // motion while disconnected.
                    ws = null
                    zd.rozlaczono(powod)
                    if (ponowic) {
                        Thread {
                            Thread.sleep(PONOW_MS)
                            // Reconnects only if no stop happened during the pause.
                            if (mojeId == pokolenie) polacz()
                        }.apply {
                            isDaemon = true
                            start()
                        }
                    }
                }
            }
        // A null result means no usable link; it is reported with a fixed message and retried
        // after twice PONOW_MS.
        val para = otworz(s)
        if (para == null) {
            zd.rozlaczono("Desk Defence działa tylko w domu, w tej samej sieci co komputer")
            // Bez łącza ponawia rzadziej niż po zerwaniu.
            Thread {
                Thread.sleep(PONOW_MS * 2)
                if (mojeId == pokolenie) polacz()
            }.apply {
                isDaemon = true
                start()
            }
            return
        }
        wyslanyPin = para.second
        // ws is published only now, so sending waits both for this assignment and for the ok
        // frame.
        val stary = synchronized(this) { if (mojeId == pokolenie) { ws = para.first; false } else true }
        if (stary) para.first.close(1000, null)
    }
}
