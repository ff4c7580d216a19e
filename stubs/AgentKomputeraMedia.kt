/*
 * Stand-in for the computer agent's media side (NETWORK.md §2.4): what plays on the computer
 * (GET/POST /api/teraz-gra, the universal player POST /api/teraz-gra/odtwarzacz), opening a
 * streaming service with or without a search (POST /api/open), the open-and-play job of Bober
 * Music and its progress (GET /api/open/stan), focusing a service's search box (POST
 * /api/open/pole), Spotify's commands and full screen (POST /api/spotify, /api/spotify-pelny).
 * It keeps only what those calls change: which services are open in the browser or as programs,
 * the players that play, the shown title, position and pause. A person at the computer starting
 * something is [naKomputerze]. Volume, brightness, warmth, text size and mute are the base file's.
 */
package pl.fendavia.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** Stan mediów jednego zastępczego komputera. */
internal class MediaKomputera {
    /** Serwisy otwarte na komputerze (karta przeglądarki albo program). */
    val otwarte = LinkedHashSet<String>()
    /** Grające odtwarzacze, od najstarszego. */
    val graja = ArrayList<String>()
    var serwis = ""
    var tytul = ""
    var wykonawca = ""
    var gra = false
    var poz = 0
    var dl = 0
    var utwor = 1
    var wyciszonyOdtw = false
    /** Zlecenie „znajdź i puść”: numer, serwis, hasło i etap, o który telefon pyta. */
    var zadanie = 0
    var zadanieSerwis = ""
    var zadanieQ = ""
    var etap = ""
}

private val media = java.util.WeakHashMap<AgentKomputera, MediaKomputera>()

internal val AgentKomputera.mediaStan: MediaKomputera
    get() = synchronized(media) { media.getOrPut(this) { MediaKomputera() } }

/** Ktoś przy komputerze włącza [serwis] (youtube, spotify, vlc…) z tytułem [tytul]. */
fun AgentKomputera.naKomputerze(serwis: String, tytul: String, dl: Int = 240) = synchronized(this) {
    mediaStan.run {
        otwarte += serwis
        graja.remove(serwis); graja += serwis
        this.serwis = serwis; this.tytul = tytul; wykonawca = ""; gra = true; poz = 0; this.dl = dl
    }
}

private val SERWISY = setOf("media", "youtube", "netflix", "spotify", "prime", "disney", "hbomax", "appletv", "applemusic", "amazonmusic")
private val SZUKAJA = setOf("youtube", "netflix", "spotify")
private val WYGLAD = mapOf("spotify" to "spotify", "youtube" to "youtube", "netflix" to "netflix", "vlc" to "inne", "odtwarzacz" to "inne")

internal fun AgentKomputera.media(z: AgentKomputera.Zapytanie): MockResponse? {
    val m = mediaStan
    return when (z.co) {
        "GET /api/teraz-gra" -> ok(terazGra(m, z.param("graja") == "1"))
        "POST /api/teraz-gra" -> {
            if (m.serwis.isEmpty()) return ok(JSONObject().put("jest", false))
            polecenie(m, z.j.optString("co"))
            ok(terazGra(m, false))
        }
        "POST /api/teraz-gra/odtwarzacz" -> {
            val co = z.j.optString("co")
            when {
                m.serwis.isEmpty() -> ok(JSONObject().put("ok", false))
                co == "wycisz" -> { m.wyciszonyOdtw = !m.wyciszonyOdtw; ok(JSONObject().put("ok", true).put("wyciszony", m.wyciszonyOdtw)) }
                co in setOf("pauza", "nast", "poprz", "przod", "tyl", "min_przod", "min_tyl", "plik_nast", "plik_poprz") -> {
                    polecenie(m, co.removePrefix("min_").removePrefix("plik_")); ok(JSONObject().put("ok", true))
                }
                // Napisy, ścieżki, prędkość, pełny ekran, klatka: odtwarzacz przyjmuje, stan się nie zmienia.
                else -> ok(JSONObject().put("ok", true))
            }
        }
        "POST /api/open" -> {
            val co = z.j.optString("what")
            if (co !in SERWISY) return null
            val q = z.j.optString("q")
            if (z.j.optBoolean("pierwszy")) {
                // Puść: zlecenie, którego postęp telefon odpytuje.
                m.zadanie++; m.zadanieSerwis = co; m.zadanieQ = q; m.etap = if (co == "youtube") "szukam" else "otwieram"
                m.otwarte += co
                ok(JSONObject().put("ok", true).put("zadanie", m.zadanie))
            } else {
                if (co == "media") return blad(400, "Nieznany serwis")
                m.otwarte += co
                // Serwis bez szukania na komputerze otwiera się bez wyników; komputer o tym mówi.
                if (q.isNotEmpty() && co !in SZUKAJA) ok(JSONObject().put("ok", true).put("fallback", true).put("info", "Otworzyłem $co bez szukania"))
                else ok(JSONObject().put("ok", true).put("fallback", false))
            }
        }
        "GET /api/open/stan" -> {
            if (m.zadanie == 0) return blad(404, "Not Found")
            val teraz = m.etap
            val odp = JSONObject().put("zadanie", m.zadanie).put("serwis", m.zadanieSerwis).put("etap", teraz).put("s", 0.4)
            m.etap = when (teraz) {
                "otwieram" -> "szukam"
                "szukam" -> "puszczam"
                "puszczam" -> { naKomputerze(m.zadanieSerwis, m.zadanieQ); "gra" }
                else -> teraz
            }
            ok(odp)
        }
        "POST /api/open/pole" -> ok(JSONObject().put("ok", z.j.optString("what") in m.otwarte && z.j.optString("what") in SZUKAJA))
        "POST /api/spotify" ->
            if ("spotify" !in m.otwarte) blad(409, "Spotify nie jest otwarte")
            else {
                if (m.serwis != "spotify") naKomputerze("spotify", "Utwór 1")
                polecenie(m, z.j.optString("co"))
                ok(JSONObject().put("ok", true))
            }
        "POST /api/spotify-pelny" -> ok(JSONObject().put("ok", "spotify" in m.otwarte))
        else -> null
    }
}

private fun polecenie(m: MediaKomputera, co: String) {
    when (co) {
        "pauza" -> m.gra = !m.gra
        "nast" -> { m.utwor++; m.tytul = "Utwór ${m.utwor}"; m.poz = 0 }
        "poprz" -> { m.utwor = (m.utwor - 1).coerceAtLeast(1); m.tytul = "Utwór ${m.utwor}"; m.poz = 0 }
        "przod" -> m.poz = (m.poz + 10).coerceAtMost(m.dl)
        "tyl" -> m.poz = (m.poz - 10).coerceAtLeast(0)
    }
}

private fun terazGra(m: MediaKomputera, zGraja: Boolean): JSONObject {
    if (m.serwis.isEmpty()) return JSONObject().put("jest", false).put("graja", JSONArray())
    val j = JSONObject().put("jest", true).put("gra", m.gra).put("serwis", WYGLAD[m.serwis] ?: "inne")
        .put("tytul", m.tytul).put("wykonawca", m.wykonawca).put("program", m.serwis).put("poz", m.poz).put("dl", m.dl)
    if (zGraja) j.put("graja", JSONArray(if (m.gra) m.graja else m.graja - m.serwis))
    return j
}
