/*
 * Stand-in for what the computer agent offers guests, and for the problem-report receiver:
 * - the games' guest pages (GET /bitwa/gosc, /boberbomb/gosc), which the phone's browser loads
 *   from the address in the game's QR or typed code, with no PIN;
 * - the 6-digit guest code a game screen on the computer shows ([kodGosci], also in [qrGry]),
 *   which a guest sends as the greeting of the singing channel instead of a PIN;
 * - the singing channel's frames ({"m","g"}), scored as the computer's karaoke would, with
 *   lacze's SpiewGra against a short song, answered with {"t":"wynik","p","x"} (and the song's
 *   text and line to a logged-in singer);
 * - the receiver of reports sent straight from the phone (POST /api/zgloszenie, no PIN).
 * Joined in AgentKomputera's obszary(), ramki() and its channel greeting.
 */
package pl.fendavia.stubs

import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.SpiewGra

private class StanGosci {
    var kod = ""
    val zgloszenia = CopyOnWriteArrayList<JSONObject>()
    // Śpiew: gniazdo → przebieg piosenki; goście (wpuszczeni kodem) bez tekstu.
    val spiew = java.util.WeakHashMap<WebSocket, Spiewak>()
    val goscie: MutableSet<WebSocket> = java.util.Collections.newSetFromMap(java.util.WeakHashMap())
}

private class Spiewak(val start: Long) {
    val punkty = SpiewGra.Punkty(PIOSENKA)
    var obrot = 0L
    var passa = 0
    var linia = -2
}

private val stany = java.util.WeakHashMap<AgentKomputera, StanGosci>()
private fun AgentKomputera.gs() = synchronized(stany) { stany.getOrPut(this) { StanGosci() } }

// Gama w górę i w dół, po pół sekundy na nutę, w kółko.
private val PIOSENKA = SpiewGra.mapa(JSONObject().put("id", "gama").put("tytul", "Gama")
    .put("nuty", JSONArray(listOf(60, 62, 64, 65, 67, 69, 71, 72).mapIndexed { i, m ->
        JSONObject().put("s", i * 500).put("d", 480).put("m", m)
    })).toString())!!
private val TEKST = listOf("Do re mi fa", "sol la si do")

/** Kod gości, który pokazuje ekran gry na komputerze (nowy po każdym [nowyKodGosci]). */
val AgentKomputera.kodGosci: String
    get() = gs().let { s -> synchronized(s) { s.kod.ifEmpty { nowyKodGosci() } } }

fun AgentKomputera.nowyKodGosci(): String {
    val s = gs()
    synchronized(s) {
        s.kod = "%06d".format(SecureRandom().nextInt(1_000_000))
        println("[komputer] gra czeka na gości, kod: ${s.kod}")
        return s.kod
    }
}

/** Treść kodu QR z ekranu gry [gra] (bitwa, boberbomb). */
fun AgentKomputera.qrGry(gra: String) = "$url/$gra/gosc#$kodGosci"

/** Zgłoszenia, które przyjął odbiornik. */
val AgentKomputera.zgloszenia: List<JSONObject> get() = gs().zgloszenia

/** Bez PIN-u: odbiornik zgłoszeń (zapytanie bez X-Pin) i strony gości gier. */
internal fun AgentKomputera.goscBezPinu(z: AgentKomputera.Zapytanie): MockResponse? = when (z.co) {
    "POST /api/zgloszenie" -> if (z.r.getHeader("X-Pin") != null) null
        else if (z.j.optString("tekst").isBlank()) blad(400, "Puste zgłoszenie.")
        else { gs().zgloszenia += z.j; ok(JSONObject().put("ok", true)) }
    "GET /bitwa/gosc", "GET /boberbomb/gosc" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><title>${z.co.substringAfter("/").substringBefore("/")}</title>" +
            "<p>Gość: kod z adresu (#…) otwiera gniazdo gry.</p>")
    else -> null
}

/** Powitanie kanału śpiewu kodem gości zamiast PIN-u: gość wpuszczony. */
internal fun AgentKomputera.goscWpuszczony(sciezka: String, powitanie: String, ws: WebSocket): Boolean {
    val s = gs()
    val tak = sciezka == "/api/spiew/ws" && synchronized(s) { s.kod.isNotEmpty() && powitanie == s.kod }
    if (tak) synchronized(s) { s.goscie += ws }
    return tak
}

/** Ramki kanału śpiewu: głos punktowany jak na komputerze. */
internal fun AgentKomputera.goscRamki(sciezka: String, tekst: String, ws: WebSocket): Unit? {
    if (sciezka != "/api/spiew/ws") return null
    val j = runCatching { JSONObject(tekst) }.getOrNull() ?: return Unit
    val s = gs()
    val sp = synchronized(s) { s.spiew.getOrPut(ws) { Spiewak(System.currentTimeMillis()) } }
    val gosc = synchronized(s) { ws in s.goscie }
    val uplynelo = System.currentTimeMillis() - sp.start
    val obrot = uplynelo / PIOSENKA.dlugosc
    if (obrot != sp.obrot) { sp.obrot = obrot; sp.punkty.przeskok() }
    val t = (uplynelo % PIOSENKA.dlugosc).toInt()
    val m = if (j.isNull("m")) null else j.optDouble("m")
    sp.punkty.ramka(t, m)
    val i = SpiewGra.nutaW(PIOSENKA, t)
    if (i >= 0) sp.passa = if (SpiewGra.trafia(m, PIOSENKA.nuty[i].m)) sp.passa + 1 else 0
    if (!gosc) {
        if (sp.linia == -2) ws.send(JSONObject().put("t", "tekst").put("l", JSONArray(TEKST)).toString())
        val li = if (i < 0) -1 else i / 4
        if (li != sp.linia) { sp.linia = li; ws.send(JSONObject().put("t", "linia").put("li", li).put("w", if (i < 0) -1 else i % 4).toString()) }
    }
    ws.send(JSONObject().put("t", "wynik").put("p", sp.punkty.wynik).put("x", sp.passa).toString())
    return Unit
}
