/*
 * Runs a self-reconnecting WebSocket control link from the phone to a game on a computer. start
 * opens a socket through the supplied opener, and a listener parses JSON frames and passes state,
 * events, connection and disconnection to Zdarzenia. The send methods build and validate frames
 * before sending. Sending only works after the computer answers with an "ok" frame. A generation
 * counter, raised by stop, ties each socket, keep-alive thread and retry thread to one run, so
 * anything left over from an earlier run does nothing.
 */
package pl.fendavia.lacze

import kotlin.math.atan2
import kotlin.math.hypot
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Kanał BoberBomba telefon→komputer.
 *
 * Wysyła rozkazy sterowania (kierunek, zwierzak, proste rozkazy) i przekazuje
 * do [Zdarzenia] stan gry, zdarzenia oraz połączenie i rozłączenie.
 * Po zerwaniu kanał sam łączy się ponownie, dopóki działa.
 */
class BombKanal(
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    private val zlyPin: (String) -> Unit,
    zd: Zdarzenia,
) {
    interface Zdarzenia {
        /** Nowy stan gry odczytany z ramki komputera. */
        fun stan(s: BombStan)

        /** Komputer przyjął połączenie i przydzielił miejsce. */
        fun polaczono(miejsce: Int, host: Boolean, scena: Boolean)

        /** Znane zdarzenie gry przysłane przez komputer. */
        fun zdarzenie(e: String)

        fun rozlaczono(powod: String)
    }

    private val zd = zd

    @Volatile private var ws: WebSocket? = null
    /**
     * Set true by the "ok" frame and false on stop or disconnect; wyslij refuses to send while it
     * is false.
     */
    @Volatile private var gotowy = false
    @Volatile private var dziala = false
    /**
     * Each connection and thread captures this value and compares it with the current one, so
     * callbacks and threads from before the last stop are ignored.
     */
    @Volatile private var pokolenie = 0

    fun start() {
        // Checked and set under the lock, so a second start while running opens no second socket
        // or keep-alive thread.
        val moje = synchronized(this) {
            if (dziala) return
            dziala = true
            pokolenie
        }
        polacz()
        // Co ZYJE_MS podtrzymujemy kanał ramką zyje, dopóki to pokolenie działa.
        Thread {
            while (true) {
                try {
                    Thread.sleep(ZYJE_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // The loop exits once stopped or once a later start has begun a new generation, so
                // at most one loop per run keeps sending.
                if (!dziala || moje != pokolenie) return@Thread
                wyslij("{\"r\":\"zyje\"}")
            }
        }.apply { isDaemon = true }.start()
    }

    fun stop() {
        // Raised under the same lock that start and polacz read it with, so old listeners and
        // pending retries see a mismatch.
        synchronized(this) { dziala = false; pokolenie++ }
        gotowy = false
        ws?.close(1000, null)
        ws = null
    }

    /** Celowo kończymy kanał: wysyłamy ramkę koniec i zatrzymujemy połączenie. */
    fun koniec() {
        // Sent before stop, because stop clears ws and gotowy and wyslij would then drop the
        // frame.
        wyslij("{\"r\":\"koniec\"}")
        stop()
    }

    // ── Rozkazy ──

    /** Ostatnio wysłany kierunek — ten sam nie jest wysyłany ponownie. */
    @Volatile private var kier = 0
    fun kierunek(k: Int) {
        // Out-of-range values and repeats are ignored, so 3, 3, 5 sends only 3 and 5. kier is
        // stored even when the send fails, so the "ok" handler can resend it later.
        if (k !in 0..8 || k == kier) return
        kier = k
        wyslij(ramkaKierunek(k))
    }

    /** Wysyła jeszcze raz bieżący kierunek, o ile jest różny od 0. */
    fun ponowKierunek() {
        if (kier != 0) wyslij(ramkaKierunek(kier))
    }

    /**
     * Returns false when not ready or when n is outside 1..7, since the frame builder then returns
     * null.
     */
    fun zwierzak(n: Int): Boolean = wyslij(ramkaZwierzak(n))
    fun rozkaz(r: String): Boolean = wyslij(ramkaProsta(r))

    private fun wyslij(r: String?): Boolean {
        val s = ws ?: return false
        if (!gotowy || r == null) return false
        // Returns OkHttp's result, which is false when the socket is closing or its outgoing queue
        // is full.
        return s.send(r)
    }

    private fun polacz() {
        // Captures the generation for this attempt, and does nothing if the link is stopped.
        val moje = synchronized(this) { if (!dziala) return; pokolenie }
        val nagl = object : WebSocketListener() {
            override fun onMessage(ws: WebSocket, text: String) {
                if (moje != pokolenie) return
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (j.optString("t")) {
                    "ok" -> {
                        gotowy = true
                        // Runs after gotowy is set so that wyslij accepts it; it restores a held
                        // direction after a reconnect.
                        if (kier != 0) wyslij(ramkaKierunek(kier))
                        zd.polaczono(
                            j.optInt("id").coerceIn(0, 4),
                            j.optBoolean("host"),
                            j.optBoolean("scena"),
                        )
                    }
                    "stan" -> zd.stan(czytajStan(j))
                    "zd" -> j.optString("e").takeIf { it in ZDARZENIA }?.let(zd::zdarzenie)
                }
            }

            var wyslanyPin = ""

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Code 1008 with reason "401" means the PIN was refused, so the PIN used is
                // reported; any other 1008 means the game is unavailable.
                if (code == CODE_ZLY_PIN && reason == "401") zlyPin(wyslanyPin)
                ws.close(1000, null)
                // Every close code except 1008 schedules a retry; 1013 reports that all seats are
                // taken.
                koniec(
                    when (code) {
                        CODE_ZLY_PIN -> if (reason == "401") "Zły PIN"
                            else "BoberBomb niedostępny (tylko w domu)"
                        CODE_PELNE -> "Wszystkie 4 miejsca zajęte"
                        else -> "Łączę z grą…"
                    },
                    ponow = code != CODE_ZLY_PIN,
                )
            }

            override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) {
                koniec("Brak połączenia z komputerem", ponow = true)
            }

            private var zakonczone = false

            private fun koniec(powod: String, ponow: Boolean) {
                // A failure or close from an older socket must not clear the state of the current
                // one, and a socket ends only once.
                synchronized(this) {
                    if (moje != pokolenie || zakonczone) return
                    zakonczone = true
                }
                gotowy = false
                this@BombKanal.ws = null
                zd.rozlaczono(powod)
                // The retry thread checks the generation again after sleeping, so a stop during
                // the wait cancels the retry.
                if (ponow) Thread {
                    Thread.sleep(PONOW_MS)
                    if (moje == pokolenie) polacz()
                }.apply { isDaemon = true }.start()
            }
        }

        // When the opener returns null, the retry waits CZEKAJ_MS (4 s) instead of PONOW_MS (2 s).
        val (s, znanyPin) = otworz(nagl) ?: run {
            zd.rozlaczono("BoberBomb działa tylko w domu, w tej samej sieci co komputer")
            Thread {
                Thread.sleep(CZEKAJ_MS)
                if (moje == pokolenie) polacz()
            }.apply { isDaemon = true }.start()
            return
        }
        // PIN użyty przy otwarciu — zgłaszany w onClosing, gdy komputer go odrzuci.
        nagl.wyslanyPin = znanyPin
        // Stored only if no stop came while the opener ran; otherwise the new socket is closed.
        val aktualne = synchronized(this) { if (moje == pokolenie) { ws = s; true } else false }
        if (!aktualne) s.close(1000, null)
    }

    companion object {
        const val KIERUNEK_MS = 250L

        const val ZYJE_MS = 20_000L
        const val PONOW_MS = 2_000L
        private const val CZEKAJ_MS = 4_000L
        private const val CODE_ZLY_PIN = 1008
        private const val CODE_PELNE = 1013

        const val ZWIERZAKI = 7

        val PROSTE = setOf("b", "p", "s", "m", "d")

        /**
         * Event names outside this set are dropped in onMessage.
         */
        val ZDARZENIA = setOf(
            "trafiony", "odpadl", "bum", "znajdzka",
            "runda_wygrana", "runda_przegrana", "wygrana", "przegrana", "start",
        )
        private val FAZY = setOf("menu", "gra", "pauza", "koniec")

        /**
         * Returns null outside 0..8, so wyslij sends nothing for a bad value.
         */
        fun ramkaKierunek(k: Int) = k.takeIf { it in 0..8 }?.let {
            "{\"r\":\"k\",\"k\":$it}"
        }
        fun ramkaZwierzak(n: Int) = n.takeIf { it in 1..ZWIERZAKI }?.let {
            "{\"r\":\"z\",\"n\":$it}"
        }
        fun ramkaProsta(r: String) =
            r.takeIf { it in PROSTE }?.let { "{\"r\":\"$r\"}" }

        /**
         * Kierunek 1–8 z wychylenia (x, y), co 45°, zaczynając od góry;
         * 0 w martwej strefie lub dla wartości nieskończonych.
         */
        fun kierunek(x: Float, y: Float, martwa: Float): Int {
            // martwa is the minimum radius: a stick closer to the centre than this counts as no
            // direction.
            if (!x.isFinite() || !y.isFinite() || hypot(x, y) < martwa) return 0
            // atan2(x, -y) gives the clockwise angle from up, and the 22.5 offset centres each 45°
            // sector on its direction. For example, (0, -1) gives 22.5, which maps to 1 (up), and
            // (1, 0) gives 112.5, which maps to 3 (right).
            val stopnie = (Math.toDegrees(atan2(x.toDouble(), -y.toDouble())) + 360 + 22.5) % 360
            return (stopnie / 45).toInt() % 8 + 1
        }

        /**
         * Czyta stan gry z ramki; wszystkie wartości są obcinane do dozwolonych zakresów,
         * nieznana faza staje się "menu".
         */
        fun czytajStan(j: JSONObject) = BombStan(
            faza = j.optString("faza").takeIf { it in FAZY } ?: "menu",
            zw = j.optInt("zw", 1).coerceIn(1, ZWIERZAKI),
            serca = j.optInt("serca").coerceIn(0, 3),
            bomby = j.optInt("bomby", 1).coerceIn(1, 8),
            zasieg = j.optInt("zasieg", 1).coerceIn(1, 8),
            szyb = j.optInt("szyb").coerceIn(0, 4),
            kask = j.optInt("kask") == 1,
            but = j.optInt("but") == 1,
            jajko = j.optInt("jajko").coerceIn(0, 10),
            gw = j.optInt("gw").coerceIn(0, 3),
            runda = j.optInt("runda", 1).coerceIn(1, 9),
            czas = j.optInt("czas").coerceIn(0, 999),
            miejsce = j.optInt("miejsce").coerceIn(0, 4),
            host = j.optBoolean("host"),
            dzwiek = j.optBoolean("dzwiek", true),
            gotowy = j.optBoolean("gotowy"),
        )
    }
}
