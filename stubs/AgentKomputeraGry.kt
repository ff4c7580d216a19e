/*
 * Stand-in for the computer agent's games (NETWORK.md §3): POST /api/open for the games the phone
 * opens on the computer (skoki, desk, gra, bitwa, boberbomb) and the ski-jump channel
 * /api/skoki/ws after its ok greeting. The jump follows the phone's frames: each tap (a=1)
 * moves the jumper one phase on (run-in, flight, landing), tilt frames in flight come back as the
 * balance the computer shows, and the landing reports metres and a score worked out from how far
 * the phone leaned during the flight. Everything received is also in wpisy.
 */
package pl.fendavia.stubs

import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/** Jeden skok: faza 0..4 i suma wychyleń w locie. */
internal class StanSkoku {
    var faza = 0
    var suma = 0.0
    var ile = 0
}

private val skoki = java.util.WeakHashMap<AgentKomputera, StanSkoku>()
private val GRY = setOf("skoki", "desk", "gra", "bitwa", "boberbomb")

internal fun AgentKomputera.gry(z: AgentKomputera.Zapytanie): MockResponse? = when {
    z.co == "POST /api/open" && z.j.optString("what") in GRY -> {
        if (z.j.optString("what") == "skoki") synchronized(skoki) { skoki[this] = StanSkoku() }
        ok(JSONObject().put("ok", true))
    }
    else -> null
}

internal fun AgentKomputera.gryRamki(sciezka: String, tekst: String, ws: WebSocket): Unit? {
    if (sciezka != "/api/skoki/ws") return null
    val j = runCatching { JSONObject(tekst) }.getOrNull() ?: return Unit
    if (!j.has("p")) return Unit
    val s = synchronized(skoki) { skoki.getOrPut(this) { StanSkoku() } }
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
            ws.send(JSONObject().put("t", "wynik").put("f", 4)
                .put("m", (1250 - 500 * srednio).roundToInt()).put("n", (600 - 300 * srednio).roundToInt()).toString())
        }
    }
    return Unit
}
