/*
 * Streams a singer's pitch and loudness over a WebSocket and turns incoming JSON frames into
 * Zdarzenia callbacks. start() opens the first connection through polacz(), which gets a socket
 * from otworz and installs a listener. Voice frames go out only after an "ok" frame sets gotowy.
 * Every close or failure goes through koniec, which reports the reason and, when allowed,
 * schedules another polacz() on a daemon thread. The pokolenie counter ties each listener and
 * retry thread to one start/stop cycle, so stop() mutes anything still in flight.
 */
package pl.fendavia.lacze

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/** ŚPIEW — kanał przez WebSocket: wysyła wysokość (midi) i głośność głosu,
 *  odbiera potwierdzenie połączenia, wynik oraz tekst i bieżącą linię piosenki.
 *  Po zerwaniu sam ponawia połączenie, dopóki działa.
 *
 *  Tryb gościa (gosc=true): ramki tekstu i linii są pomijane, a odmowa wejścia
 *  (zły kod, limit prób, brak miejsca) kończy kanał bez ponawiania. */
class SpiewKanal(
    /** Otwiera WebSocket i zwraca (socket, wysłany PIN) — albo null, gdy się
     *  nie da. */
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    /** Wysłany PIN został odrzucony przez komputer. */
    private val zlyPin: (wyslany: String) -> Unit,
    private val zd: Zdarzenia,
    /** Tryb gościa: bez tekstu i linii piosenki, odmowa wejścia bez ponawiania. */
    private val gosc: Boolean = false,
) {
    /**
     * Callbacks run on whichever thread delivers the WebSocket event, or on the thread running
     * polacz() when otworz returns null.
     */
    interface Zdarzenia {
        /** Połączenie przyjęte: id gracza + jego kolor (#rrggbb). */
        fun polaczono(gracz: Int, kolor: String)
        /** Punkty i passa, obie nieujemne. */
        fun wynik(punkty: Int, passa: Int)
        /** Tekst piosenki: najwyżej MAX_LINII linii po MAX_ZNAKOW znaków. */
        fun tekst(linie: List<String>) {}
        /** Bieżąca linia nr (−1..299) i słowo (−1..99); −1 = brak. */
        fun linia(nr: Int, slowo: Int) {}
        /** Kanał się rozłączył (powód do pokazania). */
        fun rozlaczono(powod: String)
    }

    /**
     * Checked inside the lock by polacz(), so a retry that wakes after stop() opens nothing.
     */
    @Volatile private var dziala = false
    /** Komputer potwierdził połączenie? Bez tego głos nie jest wysyłany. */
    @Volatile private var gotowy = false
    /**
     * Each polacz() captures this value as moje; any listener or retry thread whose moje no longer
     * matches is stale and returns early.
     */
    @Volatile private var pokolenie = 0 // rośnie przy stop(); starsze połączenia i ponowienia już nic nie robią
    @Volatile private var ws: WebSocket? = null
    private var ostMs = 0L // czas ostatniej wysyłki głosu (ms)

    fun start() {
        // Check-and-set under the lock, so two start() calls open only one connection.
        synchronized(this) { if (dziala) return; dziala = true }
        polacz()
    }

    fun stop() {
        // Bumping the generation in the same lock that polacz() uses means a concurrent polacz()
        // either sees dziala false or has captured the old generation.
        synchronized(this) { dziala = false; pokolenie++ }
        gotowy = false
        // The close events that follow reach koniec with an outdated moje, so they report nothing
        // and schedule no retry.
        ws?.close(1000, null)
        ws = null
    }

    /** Midi (24..108, inne i nieskończone → null), głośność 0..1; wysyłane
     *  najwyżej co CO_MS. */
    fun glos(midi: Double?, glosnosc: Double) {
        val s = ws ?: return
        // Bez potwierdzenia od komputera nic nie wysyłamy.
        if (!gotowy) return
        // nanoTime is monotonic, so wall-clock changes do not disturb the throttle.
        val terazMs = System.nanoTime() / 1_000_000
        // With CO_MS = 40, calls at 0, 30 and 45 ms send only at 0 and 45, so at most about 25
        // frames per second.
        if (terazMs - ostMs < CO_MS) return
        ostMs = terazMs
        // NaN, infinite or out-of-range pitch is sent as JSON null, e.g. 20.0 → null and 60.5 →
        // 60.50.
        val m = midi?.takeIf { it.isFinite() && it in 24.0..108.0 }
        val g = glosnosc.coerceIn(0.0, 1.0)
        // Locale.ROOT: JSON ma kropki; inne locale dałyby przecinki.
        s.send("""{"m":${m?.let { "%.2f".format(java.util.Locale.ROOT, it) } ?: "null"},"g":${"%.2f".format(java.util.Locale.ROOT, g)}}""")
    }

    private fun polacz() {
        val moje: Int
        synchronized(this) { if (!dziala) return; moje = pokolenie }
        var wyslanyPin = ""
        val para = otworz(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (moje != pokolenie) return
                // Frames that are not JSON are dropped, and unknown "t" values match no branch.
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (j.optString("t")) {
                    "ok" -> {
                        gotowy = true
                        // Any colour that is not #rrggbb, e.g. "red", is replaced with #888888.
                        zd.polaczono(j.optInt("id"), j.optString("kolor").let { if (it.matches(Regex("#[0-9a-fA-F]{6}"))) it else "#888888" })
                    }
                    "wynik" -> zd.wynik(
                        j.optInt("p").coerceAtLeast(0),
                        j.optInt("x").coerceAtLeast(0),
                    )
                    // Gość nie dostaje tekstu ani linii piosenki.
                    "tekst" -> if (!gosc) zd.tekst(linie(j))
                    "linia" -> if (!gosc) zd.linia(j.optInt("li", -1).coerceIn(-1, 299), j.optInt("w", -1).coerceIn(-1, 99))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (gosc) {
                    // Odmowa wejścia (1008/1013) kończy kanał bez ponawiania;
                    // każde inne zamknięcie jest ponawiane.
                    webSocket.close(1000, null)
                    // 1013 means no free place; for 1008 the reason text "429" separates the
                    // attempt limit from a wrong or expired code.
                    when (code) {
                        1013 -> koniec(GOSC_PELNO, false)
                        1008 -> koniec(if (reason == "429") GOSC_LIMIT else GOSC_ZLY, false)
                        else -> koniec("Rozłączono", true)
                    }
                } else {
                    // Only a 1008 close with reason "401" reports the sent PIN as rejected.
                    if (code == 1008 && reason == "401") zlyPin(wyslanyPin)
                    webSocket.close(1000, null)
                    // 1008 ends the channel for good, while 1013 and any other code retry, e.g.
                    // 1013 shows the four-singer message and reconnects after PONOW_MS.
                    koniec(when (code) { 1008 -> "Komputer nie wpuścił (PIN)"; 1013 -> "Już 4 osoby śpiewają"; else -> "Rozłączono" }, code != 1008)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A transport failure is always retried.
                koniec("Brak połączenia z komputerem", true)
            }

            private var zakonczone = false

            private fun koniec(powod: String, ponow: Boolean) {
                // Stale listeners from an earlier generation must not clear the current ws or fire
                // callbacks, and a socket ends only once.
                synchronized(this) {
                    if (moje != pokolenie || zakonczone) return
                    zakonczone = true
                }
                gotowy = false
                ws = null
                zd.rozlaczono(powod)
                // Ponowienie po PONOW_MS, o ile w międzyczasie nie było stop().
                if (ponow) {
                    val watek = Thread {
                        Thread.sleep(PONOW_MS)
                        // The generation is checked again after the sleep, and polacz() also
                        // rechecks dziala.
                        if (moje == pokolenie) polacz()
                    }
                    watek.isDaemon = true
                    watek.start()
                }
            }
        })
        // No socket could be opened; this path retries every 4000 ms rather than PONOW_MS.
        if (para == null) {
            zd.rozlaczono("Śpiew działa tylko w domu, w tej samej sieci co komputer")
            // Spróbuj ponownie za 4 s, o ile w międzyczasie nie było stop().
            val watek = Thread {
                Thread.sleep(4000)
                if (moje == pokolenie) polacz()
            }
            watek.isDaemon = true
            watek.start()
            return
        }
        // Assigned only after otworz returns; until ws is set, glos() sends nothing.
        wyslanyPin = para.second
        synchronized(this) { if (moje == pokolenie) { ws = para.first; return } }
        para.first.close(1000, null)
    }

    companion object {
        // Komunikaty dla gościa, gdy komputer go nie wpuści.
        const val GOSC_ZLY = "Zły kod albo zaproszenie wygasło. Poproś o nowy kod."
        const val GOSC_LIMIT = "Za dużo złych kodów. Poczekaj minutę."
        const val GOSC_PELNO = "Nie ma już miejsca przy mikrofonach."
        const val CO_MS = 40L
        const val PONOW_MS = 2000L
        // Limity ramki „tekst": dłuższe listy i linie są ucinane.
        const val MAX_LINII = 300
        const val MAX_ZNAKOW = 200
        /**
         * Exactly the reasons a guest receives with no retry, so a rozlaczono reason found in this
         * set marks a final refusal.
         */
        val GOSC_KONIEC = setOf(GOSC_ZLY, GOSC_LIMIT, GOSC_PELNO)

        /** Wyciąga linie ramki „tekst" (tylko napisy) i przycina je do limitów. */
        fun linie(j: JSONObject): List<String> {
            val arr = j.optJSONArray("l") ?: return emptyList()
            // For a 500-entry array only indices 0..299 are read, non-string entries are dropped
            // (so fewer may come back), and each line is cut to 200 characters.
            return (0 until arr.length().coerceAtMost(MAX_LINII))
                .mapNotNull { (arr.opt(it) as? String) }
                .map { it.take(MAX_ZNAKOW) }
        }
    }
}
