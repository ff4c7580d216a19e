/*
 * Stand-in for an LG webOS TV: its secure WebSocket on port 3001 at a private address (a
 * self-signed certificate made with the JDK's keytool at start), the register/request messages
 * TvDane builds, and the pointer socket. A register without a known client-key gets the on-TV
 * prompt ("pairingType":"PROMPT"), which the TV's user accepts after half a second (a line
 * "odmow" on stdin makes the next prompt refused: an "error" message, and every later request on
 * that connection gets a "401 insufficient permissions" error); then "registered" with a new
 * client-key. A known key is registered at once. getPointerInputSocket answers a socketPath on
 * the same address, listApps a short app list, any other request a plain returnValue. Every
 * message, and every pointer frame (type:move, type:button, type:scroll, type:click), is printed
 * as "[lg] ...". Tests run it in a network namespace of their own (SiecTv); it stops when its
 * stdin closes.
 *
 * Alone: java -cp <test class path> pl.fendavia.stubs.TelewizorLg <private address>
 */
package pl.fendavia.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** Zastępczy telewizor LG. */
class TelewizorLg(private val ip: String) : Dispatcher() {
    private val serwer = MockWebServer()
    private val los = SecureRandom()
    private val klucze = HashSet<String>()
    /** Połączenia, którym telewizor odmówił rejestracji. */
    private val odmowione = HashSet<WebSocket>()
    @Volatile private var odmow = false

    fun start(): TelewizorLg {
        serwer.useHttps(ssl().socketFactory, false)
        serwer.dispatcher = this
        serwer.start(InetAddress.getByName(ip), 3001)
        println("[lg] słucha na wss://$ip:3001")
        return this
    }

    /** Certyfikat telewizora: własny, z keytool. */
    private fun ssl(): SSLContext {
        val plik = File.createTempFile("lgtv", ".p12").also { it.delete(); it.deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "tv",
            "-dname", "CN=LG webOS TV", "-ext", "SAN=ip:$ip", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", plik.path, "-storepass", "telewizor", "-keypass", "telewizor")
            .redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "keytool" }
        val ks = KeyStore.getInstance("PKCS12").apply { plik.inputStream().use { load(it, "telewizor".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "telewizor".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val sciezka = request.path ?: "/"
        println("[lg] ${request.method} $sciezka")
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) return MockResponse().setResponseCode(404)
        return when (sciezka) {
            "/" -> MockResponse().withWebSocketUpgrade(ssap())
            WSK -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) =
                    println("[lg] wskaźnik " + text.trimEnd().replace("\n", " "))
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun ssap() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {}

        override fun onMessage(webSocket: WebSocket, text: String) {
            println("[lg] odebrał $text")
            val j = runCatching { JSONObject(text) }.getOrNull() ?: return
            val id = j.optString("id")
            val p = j.optJSONObject("payload") ?: JSONObject()
            when (j.optString("type")) {
                "register" -> rejestracja(webSocket, id, p)
                "request" -> if (synchronized(odmowione) { webSocket in odmowione })
                    webSocket.send(JSONObject().put("type", "error").put("id", id).put("error", "401 insufficient permissions").put("payload", JSONObject()).toString())
                else webSocket.send(JSONObject().put("type", "response").put("id", id).put("payload", odpowiedz(j.optString("uri"))).toString())
                else -> webSocket.send(JSONObject().put("type", "error").put("id", id).put("error", "400 no such type").toString())
            }
        }
    }

    private fun rejestracja(ws: WebSocket, id: String, p: JSONObject) {
        val znany = synchronized(klucze) { p.optString("client-key") in klucze }
        if (znany) { ws.send(zarejestrowany(id, p.optString("client-key"))); return }
        ws.send(JSONObject().put("type", "response").put("id", id)
            .put("payload", JSONObject().put("pairingType", "PROMPT").put("returnValue", true)).toString())
        println("[lg] okno zgody na telewizorze")
        Thread {
            Thread.sleep(500)
            if (odmow) {
                odmow = false
                println("[lg] użytkownik odmówił")
                synchronized(odmowione) { odmowione += ws }
                ws.send(JSONObject().put("type", "error").put("id", id).put("error", "403 User denied access").toString())
                return@Thread
            }
            val k = ByteArray(16).also { los.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            synchronized(klucze) { klucze += k }
            println("[lg] użytkownik przyjął")
            ws.send(zarejestrowany(id, k))
        }.start()
    }

    private fun zarejestrowany(id: String, k: String) =
        JSONObject().put("type", "registered").put("id", id).put("payload", JSONObject().put("client-key", k)).toString()

    private fun odpowiedz(uri: String): JSONObject = when (uri) {
        "ssap://com.webos.service.networkinput/getPointerInputSocket" ->
            JSONObject().put("returnValue", true).put("socketPath", "wss://$ip:3001$WSK")
        "ssap://com.webos.applicationManager/listApps" -> JSONObject().put("returnValue", true).put("apps", JSONArray()
            .put(JSONObject().put("id", "netflix").put("title", "Netflix"))
            .put(JSONObject().put("id", "youtube.leanback.v4").put("title", "YouTube")))
        else -> JSONObject().put("returnValue", true)
    }

    companion object {
        private const val WSK = "/resources/pointer/netinput.pointer.sock"

        @JvmStatic
        fun main(args: Array<String>) {
            val tv = TelewizorLg(args[0]).start()
            System.`in`.bufferedReader().forEachLine { if (it.trim() == "odmow") tv.odmow = true }
            System.exit(0)
        }
    }
}
