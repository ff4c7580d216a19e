/*
 * Streams pointer motion, scrolling and gamepad frames to the computer over its /api/ws socket.
 * The socket is opened lazily by the first touch or move, through Lacze, which sends the greeting;
 * frames go over it only after the computer's "ok" frame. Until then, or when the socket is gone,
 * motion and scrolling fall back to POST /api/input on a worker thread, with moves that pile up
 * during a call merged into one. Gamepad frames need the socket: the pad is started after "ok",
 * the computer says through a "pad" frame whether it has one, and away from home the answer is no
 * at once. zamknij closes the socket; the pokolenie counter keeps events of older sockets out.
 */
package pl.fendavia.lacze

import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Kursor i pad: ruchy, przewijanie i ramki pada przez gniazdo /api/ws, a bez niego przez REST. */
class Kursor(private val lacze: Lacze) {

    /** Odpowiedź komputera, czy ma pad (true) albo nie (false). */
    @Volatile var padOdp: ((Boolean) -> Unit)? = null

    @Volatile private var ws: WebSocket? = null
    @Volatile private var gotowe = false
    /** Gniazdo w trakcie otwierania albo otwarte. */
    private var laczy = false
    @Volatile private var pokolenie = 0
    private var ostProba = 0L

    /** Gra chce pada; po każdym "ok" pad startuje od nowa. */
    @Volatile private var padChce = false
    /** Ostatnia ramka pada z czymś wciśniętym; wraca po ponownym połączeniu. */
    @Volatile private var trzymany: String? = null

    // Zapas REST: ruchy i przewinięcia zebrane, gdy poprzednie zapytanie jeszcze trwa.
    private val zapas = Executors.newSingleThreadExecutor { r -> Thread(r, "kursor-zapas").apply { isDaemon = true } }
    private var zebraneX = 0
    private var zebraneY = 0
    private var zebraneKolko = 0
    private var zapasLeci = false

    /** Gniazdo otwarte i przyjęte przez komputer. */
    fun gotowy(): Boolean = gotowe

    /** Palec na gładziku: budzi gniazdo przed pierwszym ruchem. */
    fun dotyk() {
        polacz()
    }

    fun ruch(dx: Int, dy: Int) {
        if (dx == 0 && dy == 0) return
        if (wyslij("""{"t":"move","dx":$dx,"dy":$dy}""")) return
        polacz()
        zapasem(dx, dy, 0)
    }

    fun przewin(dy: Int) {
        if (dy == 0) return
        if (wyslij("""{"t":"scroll","dy":$dy}""")) return
        polacz()
        zapasem(0, 0, dy)
    }

    fun padStart() {
        padChce = true
        // Pad działa tylko w domu.
        if (lacze.drogaTeraz() == Droga.TUNEL) {
            padOdp?.invoke(false)
            return
        }
        if (!wyslij(PAD_START)) polacz()
    }

    /** Ramka pada ([StanPada.json]); [trzyma] = coś jest wciśnięte albo wychylone. */
    fun pad(json: String, trzyma: Boolean) {
        trzymany = if (trzyma) json else null
        if (!wyslij(json)) polacz()
    }

    fun padKoniec() {
        padChce = false
        trzymany = null
        wyslij(PAD_KONIEC)
    }

    /** Zamyka gniazdo; następny ruch otworzy nowe (np. na nowej drodze). */
    fun zamknij() {
        val stary: WebSocket?
        synchronized(this) {
            pokolenie++
            gotowe = false
            laczy = false
            stary = ws
            ws = null
            ostProba = 0L
        }
        stary?.close(1000, null)
    }

    private fun wyslij(ramka: String): Boolean {
        val s = ws ?: return false
        return gotowe && s.send(ramka)
    }

    private fun polacz() {
        val moje: Int
        synchronized(this) {
            if (laczy) return
            val teraz = System.currentTimeMillis()
            // Po nieudanej próbie następna najwcześniej po PONOW_MS.
            if (teraz - ostProba < PONOW_MS) return
            ostProba = teraz
            laczy = true
            moje = pokolenie
        }
        var wyslanyPin = ""
        val para = lacze.gniazdoKursora(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (moje != pokolenie) return
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (o.optString("t")) {
                    "ok" -> {
                        gotowe = true
                        if (padChce) webSocket.send(PAD_START)
                        trzymany?.let { webSocket.send(it) }
                    }
                    "pad" -> padOdp?.invoke(o.optBoolean("jest"))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1008 z powodem 401 oznacza odrzucony PIN.
                if (code == 1008 && reason == "401") lacze.zlyPin(wyslanyPin)
                webSocket.close(1000, null)
                koniec()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                koniec()
            }

            private fun koniec() {
                synchronized(this@Kursor) {
                    if (moje != pokolenie) return
                    gotowe = false
                    laczy = false
                    ws = null
                }
            }
        })
        synchronized(this) {
            if (moje != pokolenie) { para?.first?.close(1000, null); return }
            if (para == null) { laczy = false; return }
            wyslanyPin = para.second
            // The "ok" frame may already have come; gotowe then stays as the listener set it.
            if (laczy) ws = para.first
        }
    }

    /** Ruch albo przewinięcie przez POST /api/input; zebrane w trakcie lecą razem w następnym. */
    private fun zapasem(dx: Int, dy: Int, kolko: Int) {
        synchronized(zapas) {
            zebraneX += dx; zebraneY += dy; zebraneKolko += kolko
            if (zapasLeci) return
            zapasLeci = true
        }
        zapas.execute {
            while (true) {
                val (x, y, k) = synchronized(zapas) {
                    val t = Triple(zebraneX, zebraneY, zebraneKolko)
                    zebraneX = 0; zebraneY = 0; zebraneKolko = 0
                    if (t == Triple(0, 0, 0)) zapasLeci = false
                    t
                }
                if (x == 0 && y == 0 && k == 0) break
                if (x != 0 || y != 0) lacze.api("POST", "/api/input", JSONObject().put("t", "move").put("dx", x).put("dy", y), ZAPAS_MS)
                if (k != 0) lacze.api("POST", "/api/input", JSONObject().put("t", "scroll").put("dy", k), ZAPAS_MS)
            }
        }
    }

    companion object {
        const val PONOW_MS = 2_000L
        private const val ZAPAS_MS = 3_000L
        private const val PAD_START = """{"t":"pad_start"}"""
        private const val PAD_KONIEC = """{"t":"pad_end"}"""
    }
}
