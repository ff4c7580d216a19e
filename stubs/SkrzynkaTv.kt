/*
 * Stand-in for the TV box app (the app's companion on an Android TV box, "Mi Box"): plain HTTP on
 * port 8767 at a private address, the paths MiBoxSam sends. It shows ("prints") a 6-digit code and
 * its QR text, renews the code on POST /api/paruj, hands a 64-hex key for the right code on
 * POST /api/kod (403 for a wrong one, 429 after 5), and takes every other path only with that key
 * in X-Klucz (401 otherwise): /api/klawisz {"k"}, /api/mysz {"t":ruch|przewin|klik,...},
 * /api/tekst {"tekst"}, /api/apka {"id"}, /api/stan, /api/zapomnij (drops the key), and
 * /api/obraz {"start":true} (a UDP port and a 32-hex token for the picture from the phone; the
 * datagrams that come are counted by their first byte; a hello 'H' is checked against the token).
 * Every call is printed as "[skrzynka] ...".
 * Tests run it in a network namespace of their own (SiecTv); it stops when its stdin closes, and a
 * line "zapomnij" on stdin is the TV's user removing the phone in the TV app.
 *
 * Alone: java -cp <test class path> pl.fendavia.stubs.SkrzynkaTv <private address>
 */
package pl.fendavia.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** Zastępcza appka na przystawce TV. */
class SkrzynkaTv(private val ip: String) : Dispatcher() {
    private val serwer = MockWebServer()
    private val los = SecureRandom()
    private var kod = ""
    private var klucz: String? = null
    private var zlych = 0
    private var udp: DatagramSocket? = null

    fun start(): SkrzynkaTv {
        serwer.dispatcher = this
        serwer.start(InetAddress.getByName(ip), 8767)
        nowyKod()
        println("[skrzynka] słucha na http://$ip:8767")
        return this
    }

    private fun nowyKod() {
        kod = "%06d".format(los.nextInt(1_000_000))
        println("[skrzynka] kod na ekranie: $kod QR: http://$ip:8767/#kod=$kod")
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val sciezka = request.path ?: "/"
        val cialo = request.body.readUtf8()
        val j = runCatching { JSONObject(cialo) }.getOrNull() ?: JSONObject()
        val odp = synchronized(this) { odpowiedz(request.method + " " + sciezka, j, request.getHeader("X-Klucz")) }
        println("[skrzynka] ${request.method} $sciezka $cialo -> ${odp.status.substringAfter(' ').substringBefore(' ')}")
        return odp
    }

    private fun odpowiedz(co: String, j: JSONObject, xKlucz: String?): MockResponse {
        when (co) {
            "POST /api/paruj" -> { nowyKod(); return ok(JSONObject().put("ok", true)) }
            "POST /api/kod" -> {
                if (zlych >= 5) return blad(429, "Za dużo prób")
                if (j.optString("kod") != kod) { zlych++; return blad(403, "Zły kod") }
                zlych = 0
                val k = ByteArray(32).also { los.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                klucz = k
                nowyKod()
                return ok(JSONObject().put("klucz", k))
            }
        }
        if (xKlucz == null || xKlucz != klucz) return blad(401, "Nieznany telefon")
        return when (co) {
            "POST /api/klawisz" -> if (j.optString("k").isNotEmpty()) ok(JSONObject().put("ok", true)) else blad(422, "Brak klawisza")
            "POST /api/mysz" -> if (j.optString("t") in setOf("ruch", "przewin", "klik")) ok(JSONObject().put("ok", true)) else blad(422, "Zły ruch")
            "POST /api/tekst" -> ok(JSONObject().put("ok", true))
            "POST /api/apka" -> if (j.optString("id").isNotEmpty()) ok(JSONObject().put("ok", true)) else blad(422, "Brak apki")
            "POST /api/stan" -> ok(JSONObject().put("ok", true).put("obraz", udp != null))
            "POST /api/zapomnij" -> { klucz = null; ok(JSONObject().put("ok", true)) }
            "POST /api/obraz" -> if (j.optBoolean("start")) ok(JSONObject().put("udp", obraz())) else blad(422, "start?")
            else -> blad(404, "Not Found")
        }
    }

    /** Gniazdo UDP na obraz z telefonu; liczy datagramy po ich pierwszym bajcie. */
    private fun obraz(): JSONObject {
        udp?.close()
        val g = DatagramSocket(InetSocketAddress(ip, 0))
        udp = g
        val zeton = ByteArray(16).also { los.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        Thread({
            val b = ByteArray(65536)
            val ile = HashMap<Char, Int>()
            try {
                while (true) {
                    val p = DatagramPacket(b, b.size)
                    g.receive(p)
                    val t = (b[0].toInt() and 0xff).toChar()
                    val n = (ile[t] ?: 0) + 1
                    ile[t] = n
                    if (n == 1 || n % 50 == 0) println("[skrzynka] UDP '$t' nr $n, ${p.length} B")
                    if (t == 'H' && n == 1) {
                        val z = (1 until p.length).joinToString("") { "%02x".format(b[it]) }
                        println("[skrzynka] witaj, żeton ${if (z == zeton) "zgodny" else "obcy"}")
                    }
                }
            } catch (_: Exception) {}
        }, "skrzynka-udp").apply { isDaemon = true }.start()
        return JSONObject().put("port", g.localPort).put("zeton", zeton)
    }

    private fun ok(j: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(j.toString())
    private fun blad(kod: Int, detail: String) = ok(JSONObject().put("detail", detail)).setResponseCode(kod)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val s = SkrzynkaTv(args[0]).start()
            // Działa, dopóki rodzic trzyma wejście; linia „zapomnij” to usunięcie telefonu na telewizorze.
            System.`in`.bufferedReader().forEachLine {
                if (it.trim() == "zapomnij") synchronized(s) { s.klucz = null; println("[skrzynka] telefon usunięty na telewizorze") }
            }
            System.exit(0)
        }
    }
}
