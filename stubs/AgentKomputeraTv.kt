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
 */
package pl.fendavia.stubs

import okhttp3.mockwebserver.MockResponse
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
