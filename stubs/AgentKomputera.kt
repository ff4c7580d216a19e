/*
 * Stand-in for the computer agent: the program on the PC that the phone app controls (REST and
 * WebSocket on one port, 8765 unless told another). On the same loopback port it also plays the
 * tunnel to that computer ("Poza domem") and the receiver that pairs a phone from away; the app
 * reaches all three only through its own test mode (Lacze.testowy, a TunelTestowy pointing here).
 * It answers the pairing and login calls and prints the 6-digit code and the QR text a real
 * computer would show, checks the PIN (X-Pin) on every other REST call and in the first frame of
 * every WebSocket, answers GET /api/state and POST /api/input, greets each channel with its ok
 * frame, and records every call it gets in [wpisy] and on stdout. It keeps only the state that
 * makes its replies follow from what was sent. It is no rebuild of the real program: the endpoints
 * of each further area of the app stand in their own files beside this one (AgentKomputera*.kt),
 * joined in obszary() and ramki().
 *
 * Alone: mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=pl.fendavia.stubs.AgentKomputera [-Dexec.args=PORT]
 */
package pl.fendavia.stubs

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** Zastępczy komputer: REST i WebSocket na pętli zwrotnej. */
class AgentKomputera(
    @Volatile var pin: String = "1234",
    val nazwa: String = "Komputer zastępczy",
    /** Adres tunelu „Poza domem”, który komputer podaje telefonom. */
    val tunel: String = "https://zastepczy.tunnel.example",
) : Dispatcher() {

    /** Jedno odebrane wywołanie; [pin] to nagłówek X-Pin albo PIN z powitania gniazda. */
    class Wpis(val metoda: String, val sciezka: String, val cialo: String, val pin: String?) {
        override fun toString() = "$metoda $sciezka ${cialo.take(300)}".trimEnd()
    }

    /** Wszystko, co komputer odebrał, po kolei. */
    val wpisy = CopyOnWriteArrayList<Wpis>()

    private val serwer = MockWebServer()
    private val los = SecureRandom()

    /** Kod parowania pokazany „na ekranie”. */
    @Volatile var kod = ""
        private set
    private var kodOdMs = 0L
    /** Czy na komputerze włączone jest „Poza domem”. */
    @Volatile var pozaDomem = true

    // Skróty SHA-256 (hex) kluczy telefonów z dostępem spoza domu, najwyżej 8.
    private val klucze = CopyOnWriteArrayList<String>()
    private var kodTunelu: String? = null
    private var sparowanoMs = 0L
    // Parowania spoza domu: żeton → ile razy telefon już pytał.
    private val spoza = ConcurrentHashMap<String, Int>()

    private var glosnosc = 50
    private var jasnosc = 70
    private var cieplo = 0
    private var tekst = 0
    private var wyciszony = false

    private var zlych = 0
    private var blokadaDoMs = 0L

    val port: Int get() = serwer.port
    /** host:port, jak wpisałby go użytkownik. */
    val adres: String
        get() = InetAddress.getLoopbackAddress().hostAddress.let { if (it.contains(':')) "[$it]" else it } + ":$port"
    val url: String get() = "http://$adres"
    /** Treść kodu QR z ekranu komputera. */
    val qr: String get() = "$url/#kod=$kod"

    /** Startuje na pętli zwrotnej; port 0 = dowolny wolny. */
    fun start(port: Int = 8765): AgentKomputera {
        serwer.dispatcher = this
        serwer.start(InetAddress.getLoopbackAddress(), port)
        println("[komputer] zastępczy komputer na $url, PIN $pin")
        synchronized(this) { nowyKod() }
        return this
    }

    fun stop() = serwer.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val sciezka = request.path ?: "/"
        val sama = sciezka.substringBefore('?')
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) return if (sama == "/api/tv/ws") gniazdoTv() else gniazdo(sama)
        val bajty = request.body.readByteArray()
        val cialo = String(bajty, Charsets.UTF_8)
        val xPin = request.getHeader("X-Pin")
        val wpis = Wpis(request.method ?: "", sciezka, cialo, xPin)
        wpisy += wpis
        val j = runCatching { JSONObject(cialo) }.getOrNull() ?: JSONObject()
        val odp = synchronized(this) {
            when (sama) {
                // Bez PIN-u: dowód, parowanie w domu i (jako odbiornik) spoza domu.
                "/api/dowod" -> ok(JSONObject().put("p", dowod(request.requestUrl?.queryParameter("w") ?: "")))
                "/api/paruj/popros" -> { nowyKod(); ok(JSONObject().put("ok", true)) }
                "/api/paruj/kod" -> zlyKod(j.optString("kod")) ?: run {
                    sparowanoMs = System.currentTimeMillis()
                    nowyKod()
                    ok(JSONObject().put("pin", pin).put("nazwa", nazwa))
                }
                "/api/spoza/kod" -> zlyKod(j.optString("kod")) ?: run {
                    val zeton = hex(16)
                    val znak = ZNAKI[los.nextInt(ZNAKI.size)]
                    spoza[zeton] = 0
                    println("[komputer] Zezwolić? ZNAK: $znak (zastępczy komputer zezwala sam)")
                    ok(JSONObject().put("znak", znak).put("zeton", zeton))
                }
                "/api/spoza/stan" -> spozaStan(j.optString("zeton"))
                else -> goscBezPinu(Zapytanie("${request.method} $sama", request, j, bajty))
                    ?: wpusc(request.getHeader("X-Urzadzenie"), xPin)
                    ?: zwykle("${request.method} $sama", j) ?: obszary(Zapytanie("${request.method} $sama", request, j, bajty))
                    ?: blad(404, "Not Found")
            }
        }
        println("[komputer] $wpis -> ${odp.status.substringAfter(' ').substringBefore(' ')}")
        return odp
    }

    /** Zapytania z PIN-em. */
    /** Zapytanie REST dla obszarów: „METODA /ścieżka”, samo zapytanie (nagłówki, parametry), ciało JSON i bajty. */
    class Zapytanie(val co: String, val r: RecordedRequest, val j: JSONObject, val bajty: ByteArray) {
        fun param(nazwa: String): String? = r.requestUrl?.queryParameter(nazwa)
    }

    /** Dalsze obszary komputera, każdy w swoim pliku w stubs/: odpowiada pierwszy, który zna ścieżkę. */
    private fun obszary(z: Zapytanie): MockResponse? = akcje(z) ?: pilot(z) ?: narzedzia(z) ?: schowek(z) ?: telewizory(z) ?: media(z) ?: ustawienia(z) ?: gry(z)

    /** Ramka w kanale po powitaniu, dla obszarów: odpowiada pierwszy, który ją zna. */
    private fun ramki(sciezka: String, tekst: String, gniazdo: WebSocket): Unit? = narzedziaRamki(sciezka, tekst, gniazdo) ?: pulpitRamki(sciezka, tekst, gniazdo) ?: goscRamki(sciezka, tekst, gniazdo)
        ?: dyktowanieRamki(sciezka, tekst, gniazdo)
        ?: gryRamki(sciezka, tekst, gniazdo)

    private fun zwykle(co: String, j: JSONObject): MockResponse? = when (co) {
        "GET /api/state" -> ok(stan())
        "POST /api/input" ->
            if (j.optString("t") in WEJSCIE) ok(JSONObject().put("ok", true))
            else blad(422, "Nieznane polecenie: ${j.optString("t")}")
        "POST /api/volume" -> { glosnosc = wartosc(j, glosnosc); ok(stan()) }
        "POST /api/brightness" -> { jasnosc = wartosc(j, jasnosc); ok(stan()) }
        "POST /api/warmth" -> { cieplo = wartosc(j, cieplo); ok(stan()) }
        "POST /api/tekst" -> { tekst = wartosc(j, tekst); ok(stan()) }
        "POST /api/mute" -> { wyciszony = j.optBoolean("muted"); ok(stan()) }
        "POST /api/tunel/paruj" ->
            if (!pozaDomem) blad(409, "Na komputerze „Poza domem” jest wyłączone.")
            else {
                kodTunelu = hex(8)
                ok(JSONObject().put("adres", tunel).put("kod", kodTunelu))
            }
        "POST /api/tunel/potwierdz" ->
            if (kodTunelu == null || j.optString("kod") != kodTunelu) blad(403, "Kod wygasł.")
            else {
                kodTunelu = null
                nowyKlucz()?.let { ok(JSONObject().put("klucz", it)) } ?: blad(409, "Komputer ma już 8 urządzeń.")
            }
        "POST /api/tunel/samo" -> when {
            !pozaDomem -> blad(409, "Na komputerze „Poza domem” jest wyłączone.")
            System.currentTimeMillis() - sparowanoMs > SAMO_MS -> blad(403, "Tylko zaraz po połączeniu kodem.")
            else -> nowyKlucz()?.let { ok(JSONObject().put("adres", tunel).put("klucz", it)) }
                ?: blad(409, "Komputer ma już 8 urządzeń.")
        }
        else -> null
    }

    /** Odbiornik: pierwsze pytanie dostaje "czeka", następne zgodę z danymi komputera. */
    private fun spozaStan(zeton: String): MockResponse {
        val ile = spoza[zeton] ?: return blad(403, "Parowanie wygasło albo komputer odmówił.")
        if (ile == 0) {
            spoza[zeton] = 1
            return ok(JSONObject().put("stan", "czeka"))
        }
        spoza.remove(zeton)
        nowyKod()
        val klucz = nowyKlucz() ?: return blad(409, "Komputer ma już 8 urządzeń.")
        return ok(JSONObject().put("stan", "ok").put("adres", tunel).put("dom", adres)
            .put("pin", pin).put("klucz", klucz).put("nazwa", nazwa))
    }

    /** Null = wpuszczony; inaczej odmowa (blokada, nieznany klucz tunelu, zły PIN). */
    private fun wpusc(urzadzenie: String?, xPin: String?): MockResponse? {
        if (System.currentTimeMillis() < blokadaDoMs) return blokada()
        if (urzadzenie != null && sha256(urzadzenie) !in klucze) return blad(403, "Komputer nie zna tego telefonu.")
        if (xPin != pin) {
            zlaProba()
            return blad(401, "Zły PIN.")
        }
        return null
    }

    private fun zlyKod(k: String): MockResponse? {
        if (System.currentTimeMillis() < blokadaDoMs) return blokada()
        if (k == kod && System.currentTimeMillis() - kodOdMs < KOD_MS) return null
        zlaProba()
        return blad(403, "Zły kod albo już nieaktualny.")
    }

    private fun zlaProba() {
        if (++zlych < PROB) return
        zlych = 0
        blokadaDoMs = System.currentTimeMillis() + BLOKADA_S * 1000L
    }

    private fun blokada(): MockResponse {
        val s = ((blokadaDoMs - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(1)
        return blad(429, "Za dużo prób. Poczekaj $s s.").setHeader("Retry-After", s)
    }

    /** Gniazdo kanału: pierwsza ramka to PIN (w tunelu JSON z PIN-em i kluczem), potem ramka ok. */
    private fun gniazdo(sciezka: String): MockResponse {
        val powitanieOk = OK[sciezka] ?: return blad(404, "Not Found")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            @Volatile var wpuszczony = false

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!wpuszczony) {
                    val j = if (text.startsWith("{")) runCatching { JSONObject(text) }.getOrNull() else null
                    val p = j?.optString("pin") ?: text
                    zapisz(Wpis("WS", sciezka, "(powitanie)", p))
                    val odmowa = synchronized(this@AgentKomputera) {
                        if (goscWpuszczony(sciezka, p, webSocket)) null else wpusc(j?.optString("urzadzenie"), p) }
                    if (odmowa != null) {
                        val powod = if (odmowa.status.contains("429")) "429" else "401"
                        println("[komputer] WS $sciezka zamknięte: 1008 $powod")
                        webSocket.close(1008, powod)
                        return
                    }
                    wpuszczony = true
                    webSocket.send(powitanieOk)
                    synchronized(this@AgentKomputera) { gryPowitanie(sciezka, webSocket) }
                    return
                }
                zapisz(Wpis("WS", sciezka, text, null))
                if (sciezka == "/api/ws" && text.contains("\"pad_start\"")) webSocket.send("""{"t":"pad","jest":true}""")
                else synchronized(this@AgentKomputera) { ramki(sciezka, text, webSocket) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (wpuszczony) {
                    zapisz(Wpis("WS", sciezka, "(${bytes.size} B)", null))
                    if (sciezka == "/api/dyktuj/ws") synchronized(this@AgentKomputera) { dzwiekDyktowania(bytes.toByteArray()) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
    }

    internal fun stan() = JSONObject()
        .put("wersja", "zastepczy").put("profil", "")
        .put("volume", glosnosc).put("volume_supported", true)
        .put("brightness", jasnosc).put("brightness_supported", true)
        .put("muted", wyciszony).put("warmth", cieplo).put("tekst", tekst)

    private fun wartosc(j: JSONObject, bylo: Int) = j.optInt("value", bylo).coerceIn(0, 100)

    /** Nowy kod „na ekranie”, ważny [KOD_MS]. */
    private fun nowyKod() {
        kod = "%06d".format(los.nextInt(1_000_000))
        kodOdMs = System.currentTimeMillis()
        println("[komputer] kod na ekranie: $kod   QR: $qr")
    }

    private fun nowyKlucz(): String? {
        if (klucze.size >= 8) return null
        val b = ByteArray(32).also { los.nextBytes(it) }
        val k = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        klucze += sha256(k)
        return k
    }

    /** Osiem skrótów: HMAC każdego znanego klucza z wyzwaniem, resztę dopełnia los. */
    private fun dowod(wyzwanie: String): JSONArray {
        val p = klucze.map { h ->
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(h.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
            mac.doFinal("pilot-dom:$wyzwanie".toByteArray(Charsets.US_ASCII)).joinToString("") { "%02x".format(it) }
        }.toMutableList()
        while (p.size < 8) p += hex(32)
        p.shuffle(los)
        return JSONArray(p)
    }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun hex(bajtow: Int) = ByteArray(bajtow).also { los.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    internal fun zapisz(w: Wpis) {
        wpisy += w
        println("[komputer] $w")
    }

    internal fun ok(j: JSONObject) = odpowiedz(200, j)

    internal fun blad(kod: Int, detail: String) = odpowiedz(kod, JSONObject().put("detail", detail))

    internal fun odpowiedz(kod: Int, j: JSONObject) = MockResponse()
        .setResponseCode(kod)
        .setHeader("Content-Type", "application/json")
        .setBody(j.toString())

    companion object {
        private const val PROB = 5               // złe PIN-y albo kody przed blokadą
        private const val BLOKADA_S = 30
        private const val KOD_MS = 5 * 60_000L
        private const val SAMO_MS = 120_000L     // klucz bez pytania tylko tuż po parowaniu kodem
        private val ZNAKI = listOf("★", "♣", "♦", "♥", "☀", "☂", "♫", "⚓")
        private val WEJSCIE = setOf("keys", "text", "edycja", "hold", "zoom", "click", "rclick", "down", "up", "move", "scroll")

        /** Pierwsza ramka od komputera w każdym kanale. */
        private val OK = mapOf(
            "/api/ws" to """{"t":"ok","pad":true}""",
            "/api/dyktuj/ws" to """{"t":"ok","gotowy":true}""",
            "/api/spiew/ws" to """{"t":"ok","id":1,"kolor":"#e8a33d"}""",
            "/api/skoki/ws" to """{"t":"ok","id":1,"kolor":"#e8a33d","scena":true}""",
            "/api/bitwa/ws" to """{"t":"ok","id":1,"scena":true}""",
            "/api/boberbomb/ws" to """{"t":"ok","id":0,"host":true,"scena":true}""",
            "/api/desk/ws" to """{"t":"ok","scena":true}""",
            "/api/rysuj/ws" to """{"t":"ok","ekran":[1920,1080],"scena":true}""",
            // Pulpit: obraz zwykłym UDP (pulpitRamki), bez drogi „daleko”.
            "/api/pulpit/ws" to """{"ok":true,"hz":60,"pad":false,"obraz":{"syt":"praca","jakosc":"wysoka","fps":30,"zapas":"maly"},"udp":true,"daleko":false,"przekaznik":false}""",
        )

        @JvmStatic
        fun main(args: Array<String>) {
            AgentKomputera().start(args.firstOrNull()?.toIntOrNull() ?: 8765)
            // Działa do Ctrl+C.
            CountDownLatch(1).await()
        }
    }
}
