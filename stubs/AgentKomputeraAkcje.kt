/*
 * Stand-in for the computer agent's one-tap actions (NETWORK.md §2.3, §2.4, §2.8, §2.9): lock and
 * sleep (/api/komputer), the sleep timer (/api/sen), the hard stop (/api/stop), the window on top
 * and closing it (/api/otworz/wierzch, /api/otworz/okno), Notepad (/api/open), the fun toggles
 * (/api/gandalf, /api/hamster, /api/sound), audio outputs (/api/dzwiek) and resources (/api/zasoby).
 * It keeps only the state that makes its replies follow from what the app sent: which window is on
 * top (Task Manager after Ctrl+Shift+Esc, nothing after Win+D or after closing it), the timer, the
 * toggles and the active audio output. Resources are this machine's own figures.
 */
package pl.fendavia.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.lang.management.ManagementFactory

/** Stan akcji jednego zastępczego komputera. */
private class StanAkcji {
    var senDoMs = 0L
    var sen: JSONObject? = null
    var gandalfy = 0
    var chomik = false
    var wyjscie = "glosniki"
}

private val stany = java.util.WeakHashMap<AgentKomputera, StanAkcji>()

/** Okno Menedżera zadań na zastępczym komputerze. */
private const val OKNO_MENEDZERA = 4243L

private val WYJSCIA = listOf("glosniki" to "Głośniki", "sluchawki" to "Słuchawki", "tv" to "Telewizor (HDMI)")

/** Akcje komputera; null, gdy ścieżka nie jest stąd. */
internal fun AgentKomputera.akcje(z: AgentKomputera.Zapytanie): MockResponse? {
    val s = stany.getOrPut(this) { StanAkcji() }
    return when (z.co) {
        "POST /api/komputer" -> when (val a = z.j.optString("akcja")) {
            "zablokuj", "uspij", "wylacz", "anuluj" -> ok(JSONObject().put("ok", true))
            else -> blad(400, "Nieznana akcja: $a")
        }
        "GET /api/sen" -> ok(sen(s))
        "POST /api/sen" -> when (z.j.optString("akcja")) {
            "start" -> {
                val m = z.j.optInt("minuty")
                if (m !in 1..240) return blad(400, "Zły czas: $m")
                s.senDoMs = System.currentTimeMillis() + m * 60_000L
                s.sen = JSONObject().put("koniec", z.j.optString("koniec")).put("tv", z.j.optBoolean("tv"))
                    .put("scisz", z.j.optBoolean("scisz"))
                ok(sen(s))
            }
            "anuluj" -> { s.sen = null; ok(sen(s)) }
            else -> blad(400, "Nieznana akcja")
        }
        "POST /api/stop" ->
            if (z.j.optString("tryb") == "twardy") ok(JSONObject().put("ok", true))
            else blad(400, "Nieznany tryb")
        "GET /api/otworz/wierzch" ->
            if (menedzerNaWierzchu()) ok(JSONObject().put("jest", true).put("okno", OKNO_MENEDZERA)
                .put("nazwa", "Task Manager").put("id", "taskmgr").put("kolor", "#2b6cb0"))
            else null
        "POST /api/otworz/okno" ->
            if (z.j.optLong("okno") == OKNO_MENEDZERA && menedzerNaWierzchu()) ok(JSONObject().put("ok", true))
            else null
        "POST /api/open" -> if (z.j.optString("what") == "notepad") ok(JSONObject().put("ok", true)) else null
        "POST /api/gandalf" -> {
            s.gandalfy = if (s.gandalfy >= 3) 0 else s.gandalfy + 1
            ok(JSONObject().put("dziala", s.gandalfy > 0).put("ile", s.gandalfy))
        }
        "POST /api/hamster" -> { s.chomik = !s.chomik; ok(JSONObject().put("dziala", s.chomik)) }
        "POST /api/sound" -> if (z.j.optString("name").isNotEmpty()) ok(JSONObject().put("ok", true)) else blad(400, "Bez nazwy")
        "GET /api/dzwiek" -> ok(JSONObject().put("urzadzenia", JSONArray(WYJSCIA.map { (id, n) ->
            JSONObject().put("id", id).put("nazwa", n).put("aktywne", id == s.wyjscie)
        })))
        "POST /api/dzwiek" -> {
            val w = WYJSCIA.firstOrNull { it.first == z.j.optString("id") } ?: return blad(404, "Nie ma takiego urządzenia")
            s.wyjscie = w.first
            ok(JSONObject().put("ok", true).put("nazwa", w.second).put("glosnosc", stan().optInt("volume")))
        }
        "GET /api/zasoby" -> ok(zasoby())
        else -> null
    }
}

/** Stan trybu snu, jak go podaje komputer. */
private fun sen(s: StanAkcji): JSONObject {
    val zostalo = (s.senDoMs - System.currentTimeMillis()) / 1000
    val j = s.sen
    if (j == null || zostalo <= 0) return JSONObject().put("wlaczony", false).put("tv_dostepny", false)
    return JSONObject(j.toString()).put("wlaczony", true).put("tv_dostepny", false).put("zostalo_s", zostalo)
}

/**
 * Menedżer zadań jest na wierzchu, gdy po ostatnim Ctrl+Shift+Esc nie było Win+D ani zamknięcia
 * jego okna; liczy z tego, co telefon wysłał.
 */
private fun AgentKomputera.menedzerNaWierzchu(): Boolean {
    var jest = false
    for (w in wpisy) {
        val j = runCatching { JSONObject(w.cialo) }.getOrNull() ?: continue
        when (w.sciezka.substringBefore('?')) {
            "/api/input" -> if (j.optString("t") == "keys") {
                val k = j.optJSONArray("keys")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                if (k == listOf("ctrl", "shift", "esc")) jest = true
                if (k == listOf("win", "d")) jest = false
            }
            "/api/otworz/okno" -> if (j.optLong("okno") == OKNO_MENEDZERA && j.optString("akcja") == "zamknij") jest = false
        }
    }
    return jest
}

/** Zasoby tej maszyny: obciążenie i pamięć z JVM, dysk z katalogu roboczego. */
private fun zasoby(): JSONObject {
    val os = ManagementFactory.getOperatingSystemMXBean()
    val cpu = (os.systemLoadAverage / os.availableProcessors * 100).coerceIn(0.0, 100.0)
    val r = Runtime.getRuntime()
    val ram = (r.totalMemory() - r.freeMemory()) * 100.0 / r.maxMemory()
    val d = java.io.File(".").absoluteFile
    val dysk = (d.totalSpace - d.usableSpace) * 100.0 / d.totalSpace.coerceAtLeast(1)
    return JSONObject().put("cpu", cpu.toInt()).put("ram", ram.toInt()).put("dysk", dysk.toInt())
        .put("siec_dol", 0.0).put("siec_gora", 0.0)
}
