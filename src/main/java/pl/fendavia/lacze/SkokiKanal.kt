/*
 * Keeps one WebSocket control channel to the host. Frames go out only after the host's `ok`, and
 * incoming JSON frames are routed by their `t` field to the Zdarzenia callbacks. Each connection
 * attempt captures the current generation number, and stop bumps it, so listeners and retry
 * threads from earlier attempts turn into no-ops. On close or failure the channel clears its
 * state, reports the reason and retries on a daemon thread, except after close code 1008. Tilt
 * frames share one send timestamp with actions.
 */
package pl.fendavia.lacze

import java.util.Locale

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Kanał sterowania skoczkiem: wysyła przechył i akcje gracza po WebSocket, odbiera
 * potwierdzenie (`t:"ok"`), balans (`t:"balans"`), wynik (`t:"wynik"`) i menu (`t:"menu"`).
 * Po rozłączeniu sam ponawia połączenie, dopóki kanał działa.
 */
class SkokiKanal(
    /** Otwiera gniazdo z podanym słuchaczem; zwraca gniazdo i wysłany PIN albo null. */
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    /** Zły PIN — host zamyka gniazdo kodem 1008 z powodem "401". */
    private val zlyPin: (String) -> Unit,
    private val zd: Zdarzenia,
) {
    /**
     * balans and menu have empty default bodies, so an implementer only has to handle the other
     * three callbacks.
     */
    interface Zdarzenia {
        fun polaczono(gracz: Int, kolor: String, scena: Boolean)
        fun rozlaczono(powod: String)
        fun balans(b: Int) {}
        fun wynik(faza: Int, metry10: Int, nota10: Int)
        /** Menu przysłane przez host. */
        fun menu(m: MenuSkoki) {}
    }

    companion object {
        const val CO_MS = 40L           // ~25 Hz
        const val PONOW_MS = 2_000L
        /**
         * Keeps letters, digits, spaces and hyphens, then cuts the result to 12 characters; for
         * example "Ala_Ma#Kota!" becomes "AlaMaKota".
         */
        fun imieOk(s: String): String =
            s.filter { it.isLetterOrDigit() || it == ' ' || it == '-' }.take(12)
        /** Ramka przechyłu: p przycięte do [-1,1] (wartość nieskończona lub NaN → 0),
         *  a spoza 0..2 zamieniane na 0. */
        fun ramka(p: Double, a: Int): String {
            val pp = if (p.isFinite()) p.coerceIn(-1.0, 1.0) else 0.0
            // Locale.ROOT keeps a dot as the decimal separator, so the JSON stays valid; for
            // example p=-2.5 and a=5 give {"p":-1.000,"a":0}.
            return """{"p":${"%.3f".format(Locale.ROOT, pp)},"a":${if (a in 0..2) a else 0}}"""
        }
        /** Balans z pola `b` przycięty do -100..100. */
        fun balansZ(j: JSONObject): Int = j.optInt("b").coerceIn(-100, 100)
    }

    /**
     * Set under the lock in start and stop; polacz reads it before every attempt, so no retry runs
     * after stop.
     */
    @Volatile private var dziala = false
    @Volatile private var ws: WebSocket? = null
    @Volatile private var gotowy = false   // dopiero `ok` dopuszcza wysyłkę
    /**
     * Generation counter: each polacz captures its value, and a listener or retry thread acts only
     * while that value is still current.
     */
    @Volatile private var pokolenie = 0
    /**
     * Time of the last tilt or action send, in milliseconds from the monotonic clock.
     */
    private var ostMs = 0L               // pacing ~40 ms

    fun start() {
        // The check and the set happen under one lock, so a repeated start cannot open a second
        // socket.
        synchronized(this) { if (dziala) return; dziala = true }
        polacz()
    }

    fun stop() {
        // The generation is bumped before the close below, so koniec ignores the resulting
        // onClosing and does not reconnect.
        synchronized(this) { dziala = false; pokolenie++ }
        gotowy = false
        ws?.close(1000, null)
        ws = null
    }

    /** Własne imię gracza, oczyszczone przez [imieOk]. */
    fun imie(s: String) {
        // Before `ok`, the name is dropped rather than queued.
        if (gotowy) ws?.send(JSONObject().put("m", "im").put("s", imieOk(s)).toString())
    }

    /** Przechył wysyłany najwyżej co [CO_MS]. */
    fun przechyl(p: Double) {
        val teraz = System.nanoTime() / 1_000_000
        // Example: after a send at 1000 ms, a call at 1030 is dropped and a call at 1040 is sent.
        if (teraz - ostMs < CO_MS) return
        ostMs = teraz
        wyslij(p, 0)
    }

    /** Akcja wysyłana od razu, razem z bieżącym przechyłem. */
    fun akcja(p: Double, a: Int) {
        // Actions are never throttled, but they push back the next tilt by at least CO_MS.
        ostMs = System.nanoTime() / 1_000_000   // okno przechyłu liczone od akcji
        wyslij(p, a)
    }

    /** Wybór w menu: kod polecenia i numer wiersza. */
    fun menu(kod: String, w: Int = 0) {
        if (gotowy) ws?.send("""{"m":"$kod","w":$w}""")
    }

    private fun wyslij(p: Double, a: Int) {
        val s = ws ?: return
        if (!gotowy) return
        s.send(ramka(p, a))
    }

    private fun polacz() {
        // Takes a snapshot of the generation, or stops here if the channel was stopped meanwhile.
        val moje = synchronized(this) { if (!dziala) return; pokolenie }
        // Filled in only after otworz returns; onClosing reads it.
        var wyslanyPin = ""  // PIN użyty przy otwarciu — przekazywany do zlyPin
        val sluchacz = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (moje != pokolenie) return
                // Text that is not JSON is ignored, and so is any unknown `t` value.
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (j.optString("t")) {
                    "ok" -> {
                        // Marked ready before the callback, so polaczono can send right away, for
                        // example the player's name.
                        gotowy = true
                        // The colour must be "#" followed by six hex digits; anything else, such
                        // as "#12ab", becomes grey "#888888".
                        zd.polaczono(j.optInt("id"),
                                     j.optString("kolor").takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
                                         ?: "#888888",
                                     j.optBoolean("scena"))
                    }
                    "balans" -> zd.balans(balansZ(j))
                    "wynik" -> zd.wynik(j.optInt("f").coerceIn(0, 9),
                                        j.optInt("m").coerceIn(0, 99999),
                                        j.optInt("n").coerceIn(0, 9999))
                    "menu" -> MenuSkoki.z(j)?.let { zd.menu(it) }
                }
            }
            // Po odrzuceniu PIN-u (1008) nie ponawiamy; w pozostałych przypadkach tak.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Only 1008 with reason "401" reports a bad PIN, but every 1008 stops retrying.
                if (code == 1008 && reason == "401") zlyPin(wyslanyPin)
                // Answers the host's close so the closing handshake completes.
                webSocket.close(1000, null)
                koniec(when (code) {
                    1008 -> "Komputer nie wpuścił (PIN)"
                    1013 -> "Na skoczni jest już dwóch graczy"
                    else -> "Rozłączono"
                }, ponow = code != 1008)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                koniec("Brak połączenia z komputerem", ponow = true)
            }

            private fun koniec(powod: String, ponow: Boolean) {
                val nowe = synchronized(this@SkokiKanal) {
                    if (moje != pokolenie) return   // stale sluchacz nie zabija swiezego
                    ++pokolenie
                }
                gotowy = false
                ws = null
                zd.rozlaczono(powod)
                // After the sleep the thread checks the generation again, so a stop during the
                // wait cancels the retry.
                if (ponow) Thread { Thread.sleep(PONOW_MS); if (nowe == pokolenie) polacz() }
                    .apply { isDaemon = true }.start()
            }
        }
        val para = otworz(sluchacz)
        if (para == null) {
            // Nie udało się otworzyć gniazda — powód dla gracza i ponowna próba po chwili.
            zd.rozlaczono("Skoki działają tylko w domu, w tej samej sieci co komputer")
            // This failure waits twice PONOW_MS, which is 4 s, before the next attempt.
            Thread { Thread.sleep(PONOW_MS * 2); if (moje == pokolenie) polacz() }
                .apply { isDaemon = true }.start()
            return
        }
        wyslanyPin = para.second
        // Published only after the opener returns; until then wyslij finds no socket and sends
        // nothing.
        val stary = synchronized(this) { if (moje == pokolenie) { ws = para.first; false } else true }
        if (stary) para.first.close(1000, null)
    }
}
