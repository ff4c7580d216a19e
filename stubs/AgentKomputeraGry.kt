/*
 * Stand-in for the computer agent's games (NETWORK.md §3): POST /api/open for the games the phone
 * opens on the computer (skoki, desk, gra, bitwa, boberbomb) and the game channels after their ok
 * greeting. Ski jumping (/api/skoki/ws): each tap (a=1) moves the jumper one phase on (run-in,
 * flight, landing), tilt frames in flight come back as the balance the computer shows, and the
 * landing reports metres and a score worked out from how far the phone leaned during the flight.
 * The contest menu (jumpers, names, suit colours, hill, records, results) comes after the greeting
 * and again after each menu order and each landing. Desk Defence (/api/desk/ws), BoberBomb
 * (/api/boberbomb/ws) and Battle (/api/bitwa/ws) send a state frame after the greeting and a fresh
 * one after each order: a CLICK in Desk Defence buys a pencil for 50 coins (acknowledged, or refused
 * when coins run short), the BoberBomb pad picks an animal (the round starts) and BUM comes back as
 * a "bum" event, and in Battle a start turns the menu into a game with 500 gold where each bought
 * unit costs its price per 8 men and stands in the army bar. Everything received is also in wpisy.
 */
package pl.fendavia.stubs

import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/** Jeden skok: faza 0..4 i suma wychyleń w locie; menu zawodów: zawodnicy, skocznia, rekordy i wyniki. */
internal class StanSkoku {
    var faza = 0
    var suma = 0.0
    var ile = 0
    var ekran = 0; var sk = 0; var wz = 0
    val imiona = mutableListOf(""); val kolory = mutableListOf(0)
    val rekordy = intArrayOf(0, 0, 0)
    val wyniki = List(3) { mutableListOf<Triple<String, Int, Int>>() }
}

/** Ramka menu skoków, jak ją pokazuje komputer. */
private fun menuSkokow(s: StanSkoku): String {
    val z = org.json.JSONArray(s.imiona.indices.map { org.json.JSONArray(listOf(s.imiona[it], s.kolory[it])) })
    val l = org.json.JSONArray(s.wyniki[s.sk].sortedByDescending { it.third }.map { org.json.JSONArray(listOf(it.first, it.second, it.third)) })
    return JSONObject().put("t", "menu").put("e", s.ekran).put("sk", s.sk).put("wz", s.wz).put("z", z)
        .put("k", org.json.JSONArray(listOf(1, s.imiona[s.wz], s.kolory[s.wz]))).put("r", org.json.JSONArray(s.rekordy.toList()))
        .put("l", l).toString()
}

/** Polecenie z menu skoków ({"m":kod,"w":n} albo {"m":"im","s":imię}); komputer odsyła menu po zmianie. */
private fun polecenieMenu(s: StanSkoku, j: JSONObject): String {
    val w = j.optInt("w")
    when (j.optString("m")) {
        "e" -> { s.ekran = w.coerceIn(0, 2); if (w == 0) s.faza = 0 }
        "sk" -> s.sk = w.coerceIn(0, 2)
        "wz" -> s.wz = w.coerceIn(s.imiona.indices)
        "ko" -> s.kolory[s.wz] = w.coerceIn(0, 9)
        "im" -> s.imiona[s.wz] = j.optString("s")
        "dz" -> if (s.imiona.size < 4) { s.imiona += ""; s.kolory += s.imiona.size - 1; s.wz = s.imiona.size - 1 }
        "uz" -> if (s.imiona.size > 1) { s.imiona.removeAt(s.wz); s.kolory.removeAt(s.wz); s.wz = 0 }
    }
    return menuSkokow(s)
}

private val skoki = java.util.WeakHashMap<AgentKomputera, StanSkoku>()
private val GRY = setOf("skoki", "desk", "gra", "bitwa", "boberbomb")

internal fun AgentKomputera.gry(z: AgentKomputera.Zapytanie): MockResponse? = when {
    z.co == "POST /api/open" && z.j.optString("what") in GRY -> {
        if (z.j.optString("what") == "skoki") synchronized(skoki) { skoki.getOrPut(this) { StanSkoku() }.apply { faza = 0; suma = 0.0; ile = 0 } }
        ok(JSONObject().put("ok", true))
    }
    else -> null
}

/** Gra na komputerze po ok: Desk Defence, BoberBomb i Bitwa zaczynają od ramki stanu. */
internal class StanGier {
    var zycie = 20; var monety = 120; var fala = 1; var pauza = false; var szybkosc = 1; var cicho = false; var ack = 0; var ackOk = true
    var faza = "menu"; var zw = 1
    var tryb = "menu"; var zloto = 500; val oddzialy = org.json.JSONArray()
}

private val gry = java.util.WeakHashMap<AgentKomputera, StanGier>()
private val CENY = mapOf("piech" to 40, "pik" to 50, "luk" to 60, "kon" to 100, "ryc" to 150)

internal fun AgentKomputera.gryPowitanie(sciezka: String, ws: WebSocket) {
    if (sciezka == "/api/skoki/ws") ws.send(menuSkokow(synchronized(skoki) { skoki.getOrPut(this) { StanSkoku() } }))
    if (sciezka !in setOf("/api/desk/ws", "/api/boberbomb/ws", "/api/bitwa/ws")) return
    val g = StanGier().also { synchronized(gry) { gry[this] = it } }
    stanGry(sciezka, g, ws)
}

private fun stanGry(sciezka: String, g: StanGier, ws: WebSocket) {
    val j = JSONObject().put("t", "stan")
    when (sciezka) {
        "/api/desk/ws" -> j.put("lives", g.zycie).put("money", g.monety).put("wave", g.fala).put("waves", 10)
            .put("nextIn", 15).put("canWave", true).put("paused", g.pauza).put("speed", g.szybkosc).put("muted", g.cicho)
            .put("running", true).put("map", "zeszyt").put("label", "Ołówek 50").put("hint", "KLIKNIJ, żeby postawić")
            .put("ackId", g.ack).put("ackOk", g.ackOk)
        "/api/boberbomb/ws" -> j.put("faza", g.faza).put("zw", g.zw).put("serca", 3).put("bomby", 1).put("zasieg", 2)
            .put("runda", 1).put("miejsce", 1).put("host", true)
        else -> {
            j.put("tryb", g.tryb)
            if (g.tryb == "gra") j.put("s", JSONObject().put("zloto", g.zloto).put("zostalo", 600).put("limit", 10)
                .put("gracz", 1).put("zamek", JSONObject().put("poziom", 1).put("procent", 100))
                .put("oddzialy", g.oddzialy).put("ceny", JSONObject(CENY)))
        }
    }
    ws.send(j.toString())
}

internal fun AgentKomputera.gryRamki(sciezka: String, tekst: String, ws: WebSocket): Unit? {
    if (sciezka in setOf("/api/desk/ws", "/api/boberbomb/ws", "/api/bitwa/ws")) {
        val j = runCatching { JSONObject(tekst) }.getOrNull() ?: return Unit
        val g = synchronized(gry) { gry.getOrPut(this) { StanGier() } }
        val r = j.optString("r")
        when (sciezka) {
            "/api/desk/ws" -> {
                when (r) {
                    "k" -> { g.ackOk = g.monety >= 50; if (g.ackOk) g.monety -= 50 }
                    "f" -> g.fala++
                    "p" -> g.pauza = !g.pauza
                    "x" -> g.szybkosc = g.szybkosc % 4 + 1
                    "d" -> g.cicho = !g.cicho
                    else -> return Unit
                }
                g.ack = j.optInt("id", g.ack)
            }
            "/api/boberbomb/ws" -> when (r) {
                // Jedyny gracz wybrał zwierzaka: runda rusza.
                "z" -> { g.zw = j.optInt("n", 1); g.faza = "gra"; ws.send("{\"t\":\"zd\",\"e\":\"start\"}") }
                "b" -> { ws.send("{\"t\":\"zd\",\"e\":\"bum\"}"); return Unit }
                else -> return Unit
            }
            else -> when (r) {
                "start" -> g.tryb = "gra"
                "k" -> {
                    val rodzaj = listOf("piech", "pik", "luk", "kon", "ryc").getOrNull(j.optInt("j")) ?: return Unit
                    val l = j.optInt("l", 8)
                    val cena = CENY.getValue(rodzaj) * l / 8
                    val stac = g.zloto >= cena && g.oddzialy.length() < 10
                    if (stac) {
                        g.zloto -= cena
                        g.oddzialy.put(JSONObject().put("nr", g.oddzialy.length() + 1).put("rodzaj", rodzaj).put("stan", "stoi")
                            .put("hp", 100).put("ludzie", l).put("ludzieMax", l))
                    }
                    ws.send(JSONObject().put("t", "odp").put("ok", stac).put("p", if (stac) "" else "Not enough gold").toString())
                }
                "w" -> for (i in 0 until g.oddzialy.length()) g.oddzialy.getJSONObject(i).let { o ->
                    if (o.optInt("nr") == j.optInt("nr")) o.put("wybrany", true) else if (j.optInt("d") == 0) o.put("wybrany", false)
                }
                else -> return Unit
            }
        }
        stanGry(sciezka, g, ws)
        return Unit
    }
    if (sciezka != "/api/skoki/ws") return null
    val j = runCatching { JSONObject(tekst) }.getOrNull() ?: return Unit
    val s = synchronized(skoki) { skoki.getOrPut(this) { StanSkoku() } }
    if (j.has("m")) { ws.send(polecenieMenu(s, j)); return Unit }
    if (!j.has("p")) return Unit
    val p = j.optDouble("p", 0.0)
    if (s.faza == 2) {
        s.suma += abs(p); s.ile++
        ws.send(JSONObject().put("t", "balans").put("b", (p * 100).roundToInt()).toString())
    }
    if (j.optInt("a") == 1 && s.faza < 3) {
        // Rozbieg (1), lot (2), a stuknięcie w locie to lądowanie (3) i od razu wynik (4).
        s.faza++
        ws.send(JSONObject().put("t", "wynik").put("f", s.faza).toString())
        if (s.faza == 3) {
            // Im mniej wychylony telefon w locie, tym dalej i wyższa nota.
            val srednio = if (s.ile == 0) 0.0 else s.suma / s.ile
            s.faza = 4
            val m = (1250 - 500 * srednio).roundToInt()
            ws.send(JSONObject().put("t", "wynik").put("f", 4)
                .put("m", m).put("n", (600 - 300 * srednio).roundToInt()).toString())
            // Skok ustany: do wyników skoczni i do rekordu.
            s.wyniki[s.sk] += Triple(s.imiona[s.wz], s.kolory[s.wz], m)
            s.rekordy[s.sk] = maxOf(s.rekordy[s.sk], m)
            ws.send(menuSkokow(s))
        }
    }
    return Unit
}
