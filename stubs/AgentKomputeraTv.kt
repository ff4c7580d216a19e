/*
 * The computer agent's TV-related calls (area of AgentKomputera), as the app sends them:
 * - the Android TV bridge, /api/atv/... (GET /api/atv state, GET /api/atv/szukaj, POST paruj {"ip"},
 *   kod {"kod"}, klawisz {"k"}, apka {"id"}, tekst {"tekst"}, www, zapomnij). Pairing makes the TV
 *   "show" a 6-character hex code (printed); keys and the rest need a paired TV (409 otherwise). The
 *   search lists the Android TVs the computer sees on its network ([atvWSieci], filled by the test
 *   that places such a TV there).
 * - the computer's picture on TVs with the TV app, /api/tv and /api/tv/ustaw, /api/tv/zatwierdz:
 *   a TV app that asks the computer for the picture shows a 6-digit code ([tvCzeka] stands for that
 *   TV: code and address); {"kod","pewny":false} answers the waiting address, {"pewny":true} adds
 *   the TV (3 at most: 409; unknown code: 404). /api/tv/ustaw sets dzwiek, jakosc, tryb, fps, wl or
 *   disconnects one TV ({"rozlacz": id}); GET /api/tv answers the settings and the TVs.
 * - the computer's picture on a TV connected to the phone, WebSocket /api/tv/ws: {"paruj":true} gets a
 *   6-digit code, and /api/tv/zatwierdz {"kod","pewny":true} with it sends that socket a key; {"klucz"}
 *   with a known key gets {"wideo":true,"surowe":true} and the computer's screen as raw H.264 (Annex B:
 *   SPS, PPS and an IDR of I_PCM macroblocks, a bar that moves every frame) 10 times a second, and, when
 *   the phone asks for "pcm" and the sound is not set to the computer, {"dzwiek":{...}} and 'A' + PCM
 *   (a 440 Hz tone, 48 kHz stereo); an unknown key gets {"blad":"klucz"}.
 */
package pl.fendavia.stubs

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** Stan obszaru TV jednego zastępczego komputera. */
internal class StanTv {
    var atvIp = ""
    var atvKod = ""
    var atvSparowany = false
    val ust = JSONObject().put("dzwiek", "komputer").put("jakosc", "auto").put("tryb", "auto").put("fps", 0).put("wl", true)
    /** Kody czekające na ekranach telewizorów: kod → adres. */
    val czekaja = LinkedHashMap<String, String>()
    /** Dodane telewizory: id → (nazwa, adres). */
    val ekrany = LinkedHashMap<String, Pair<String, String>>()
    /** Telefony czekające na zatwierdzenie kodu obrazu: kod → ich gniazdo; klucze wydane telefonom. */
    val telefony = LinkedHashMap<String, WebSocket>()
    val klucze = HashSet<String>()
    /** Wysłane klatki obrazu i paczki dźwięku. */
    @Volatile var klatki = 0
    @Volatile var paczkiDzwieku = 0
}

private val stanyTv = java.util.WeakHashMap<AgentKomputera, StanTv>()
private val PRYWATNY = Regex("^(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.)[0-9.]+$")

internal val AgentKomputera.tv: StanTv get() = synchronized(stanyTv) { stanyTv.getOrPut(this) { StanTv() } }

/** Telewizory z Androidem, które komputer widzi w swojej sieci: adres → nazwa. */
val AgentKomputera.atvWSieci: MutableMap<String, String> get() = atvSiec.getOrPut(this) { LinkedHashMap() }
private val atvSiec = java.util.WeakHashMap<AgentKomputera, MutableMap<String, String>>()

/** Telewizor z appką prosi komputer o obraz i pokazuje [kod]; [ip] to jego adres. */
fun AgentKomputera.tvCzeka(kod: String, ip: String) = synchronized(this) {
    tv.czekaja[kod] = ip
    println("[komputer] telewizor $ip czeka z kodem $kod")
}

internal fun AgentKomputera.telewizory(z: AgentKomputera.Zapytanie): MockResponse? {
    val s = tv
    val j = z.j
    val tak = JSONObject().put("ok", true)
    return when (z.co) {
        "GET /api/atv" -> ok(JSONObject().put("sparowany", s.atvSparowany).put("ip", s.atvIp))
        "GET /api/atv/szukaj" -> ok(JSONObject().put("tv", JSONArray(atvWSieci.map { (ip, n) -> JSONObject().put("ip", ip).put("nazwa", n) })))
        "POST /api/atv/paruj" -> {
            val ip = j.optString("ip")
            if (!PRYWATNY.matches(ip)) blad(422, "Zły adres")
            else {
                s.atvIp = ip
                s.atvSparowany = false
                s.atvKod = "%06X".format(java.security.SecureRandom().nextInt(0x1000000))
                println("[komputer] telewizor z Androidem $ip pokazuje kod ${s.atvKod}")
                ok(tak)
            }
        }
        "POST /api/atv/kod" ->
            if (s.atvKod.isEmpty() || j.optString("kod") != s.atvKod) blad(403, "Zły kod")
            else { s.atvSparowany = true; s.atvKod = ""; ok(tak) }
        "POST /api/atv/klawisz", "POST /api/atv/apka", "POST /api/atv/tekst", "POST /api/atv/www" ->
            if (!s.atvSparowany) blad(409, "Brak telewizora") else ok(tak)
        "POST /api/atv/zapomnij" -> { s.atvSparowany = false; s.atvIp = ""; ok(tak) }
        "GET /api/tv" -> ok(stanObrazu(s))
        "POST /api/tv/ustaw" -> {
            val id = j.optString("rozlacz")
            if (id.isNotEmpty()) { s.ekrany.remove(id); return ok(stanObrazu(s)) }
            for (k in listOf("dzwiek", "jakosc", "tryb", "fps", "wl")) if (j.has(k)) s.ust.put(k, j.get(k))
            ok(stanObrazu(s))
        }
        "POST /api/tv/zatwierdz" -> {
            val kod = j.optString("kod")
            val ip = s.czekaja[kod]
            when {
                j.optBoolean("pewny") && s.telefony.containsKey(kod) -> {
                    val k = java.util.Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
                    s.klucze += k
                    s.telefony.remove(kod)!!.send(JSONObject().put("klucz", k).toString())
                    ok(tak)
                }
                ip == null -> blad(404, "Żaden telewizor nie czeka z tym kodem")
                !j.optBoolean("pewny") -> ok(JSONObject().put("ip", ip))
                s.ekrany.size >= 3 -> blad(409, "Komputer ma już 3 telewizory")
                else -> {
                    s.czekaja.remove(kod)
                    val id = "tv${s.ekrany.size + 1}"
                    s.ekrany[id] = "Telewizor $ip" to ip
                    ok(tak.put("id", id))
                }
            }
        }
        else -> null
    }
}

/** /api/tv/ws: parowanie telefonu kodem albo obraz i dźwięk dla znanego klucza. */
internal fun AgentKomputera.gniazdoTv(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        zapisz(AgentKomputera.Wpis("WS", "/api/tv/ws", text, null))
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        val s = tv
        if (j.optBoolean("paruj")) {
            val kod = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
            synchronized(this@gniazdoTv) { s.telefony[kod] = webSocket }
            println("[komputer] telefon paruje obraz na TV, kod $kod")
            webSocket.send(JSONObject().put("kod", kod).toString())
            return
        }
        val (znany, dzwiek) = synchronized(this@gniazdoTv) {
            (j.optString("klucz") in s.klucze) to (j.optString("dzwiek") == "pcm" && s.ust.optString("dzwiek") != "komputer")
        }
        if (!znany) { webSocket.send("{\"blad\":\"klucz\"}"); webSocket.close(1000, null); return }
        webSocket.send(JSONObject().put("wideo", true).put("surowe", true).toString())
        if (dzwiek) webSocket.send(JSONObject().put("dzwiek", JSONObject().put("kodek", "pcm").put("hz", 48000).put("kanaly", 2)).toString())
        Thread({
            var n = 0
            while (webSocket.send(klatkaH264(n).toByteString())) {
                s.klatki++
                if (dzwiek && webSocket.send(ton(n).toByteString())) s.paczkiDzwieku++
                if (n++ == 0) println("[komputer] obraz na TV leci${if (dzwiek) " z dźwiękiem" else ""}")
                Thread.sleep(100)
            }
        }, "komputer-tv-obraz").apply { isDaemon = true }.start()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
})

private const val SZER = 160
private const val WYS = 96

/** Zapis bitów RBSP: u(n), ue(v), se(v). */
private class Bity {
    val b = java.io.ByteArrayOutputStream()
    var akt = 0
    var ile = 0
    fun bit(v: Int) { akt = (akt shl 1) or (v and 1); if (++ile == 8) { b.write(akt); akt = 0; ile = 0 } }
    fun u(n: Int, v: Int) { for (i in n - 1 downTo 0) bit(v shr i) }
    fun ue(v: Int) { val d = 32 - Integer.numberOfLeadingZeros(v + 1); u(d - 1, 0); u(d, v + 1) }
    fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
    fun wyrownaj() { while (ile != 0) bit(0) }
    fun koniec(): ByteArray { bit(1); wyrownaj(); return b.toByteArray() }
}

/** NAL z kodem startu i bajtami 03 przeciw fałszywym kodom startu. */
private fun nal(typ: Int, rbsp: ByteArray): ByteArray {
    val o = java.io.ByteArrayOutputStream()
    o.write(byteArrayOf(0, 0, 0, 1, (0x60 or typ).toByte()))
    var zera = 0
    for (x in rbsp) {
        val v = x.toInt() and 0xff
        if (zera >= 2 && v <= 3) { o.write(3); zera = 0 }
        o.write(v)
        zera = if (v == 0) zera + 1 else 0
    }
    return o.toByteArray()
}

/** Klatka [n] ekranu komputera: Baseline, poc typu 2, cały obraz w makroblokach I_PCM. */
internal fun klatkaH264(n: Int): ByteArray {
    val sps = Bity().apply { u(8, 66); u(8, 0xC0); u(8, 30); ue(0); ue(0); ue(2); ue(1); u(1, 0); ue(SZER / 16 - 1); ue(WYS / 16 - 1); u(1, 1); u(1, 1); u(1, 0); u(1, 0) }.koniec()
    val pps = Bity().apply { ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 0); u(1, 0); u(1, 0) }.koniec()
    val idr = Bity().apply {
        ue(0); ue(7); ue(0); u(4, 0); ue(n and 1); u(1, 0); u(1, 0); se(0)
        for (my in 0 until WYS / 16) for (mx in 0 until SZER / 16) {
            ue(25); wyrownaj()
            for (y in 0 until 16) for (x in 0 until 16) u(8, if ((mx * 16 + x - n * 8).mod(SZER) < 32) 235 else 16 + my * 16 + y)
            repeat(128) { u(8, 128) }
        }
    }.koniec()
    return nal(7, sps) + nal(8, pps) + nal(5, idr)
}

/** 'A' i 100 ms tonu 440 Hz, 48 kHz stereo, 16 bitów LE. */
private fun ton(n: Int): ByteArray {
    val b = java.nio.ByteBuffer.allocate(1 + 4800 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put('A'.code.toByte())
    for (i in 0 until 4800) {
        val v = (8000 * Math.sin(2 * Math.PI * 440 * (n * 4800 + i) / 48000.0)).toInt().toShort()
        b.putShort(v); b.putShort(v)
    }
    return b.array()
}

private fun stanObrazu(s: StanTv): JSONObject {
    val wl = s.ust.optBoolean("wl", true)
    val leci = JSONObject().put("syt", s.ust.optString("tryb").let { if (it == "auto") "praca" else it })
        .put("jakosc", s.ust.optString("jakosc").let { if (it == "auto") "srednia" else it })
        .put("fps", s.ust.optInt("fps").let { if (it == 0) 30 else it })
    return JSONObject().put("ust", s.ust).put("polaczony", wl && s.ekrany.isNotEmpty())
        .put("ekrany", JSONArray(s.ekrany.map { (id, e) ->
            JSONObject().put("id", id).put("nazwa", e.first).put("polaczony", wl).also { if (wl) it.put("leci", leci) }
        }))
        .also { if (wl && s.ekrany.isNotEmpty()) it.put("leci", leci) }
}

/** Kod, który telewizor z Androidem pokazuje po parowaniu przez komputer (pusty, gdy żaden). */
fun AgentKomputera.tvKodAtv(): String = synchronized(this) { tv.atvKod }
