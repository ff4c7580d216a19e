/*
 * Stand-in for the computer agent's clipboard, files and Claude parts (NETWORK.md §2.5, 2.7, 2.10,
 * 2.13): the computer's clipboard and its history, the inbox ("skrzynka": list, upload, download,
 * delete, taking the file copied on the computer), the events long-poll that pushes a text or a
 * file to the phone, and the Claude windows, limits widget and the researcher's notes. Everything
 * it answers follows from what the app sent and from what a test did "on the computer" through the
 * functions at the bottom (copy a text or a file there, push to the phone, open Claude windows,
 * write notes). Joined in AgentKomputera.obszary().
 */
package pl.fendavia.stubs

import java.net.URLDecoder
import java.security.SecureRandom
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Co komputer ma u siebie: schowek, historia, skrzynka, zdarzenia dla telefonu, Claude, notatki. */
class StanSchowka {
    var schowek = ""
    /** Historia schowka, najnowszy na górze: id (12 hex), tekst, czas (s). */
    val historia = ArrayList<Triple<String, String, Double>>()
    /** Skrzynka: nazwa → zawartość, w kolejności dodania. */
    val skrzynka = LinkedHashMap<String, ByteArray>()
    /** Plik skopiowany na komputerze (Ctrl+C), który „Plik z komputera” bierze do skrzynki. */
    var plikWSchowku: Pair<String, ByteArray>? = null
    val sesja: String = hex(6)
    /** Zdarzenia dla telefonu: nr → JSON. */
    val zdarzenia = ArrayList<JSONObject>()
    var nr = 0
    /** Okna Claude'a (JSON jak w /api/claude/stan); puste = Claude nie działa. */
    var sesjeClaude = JSONArray()
    var widzet = false
    var widzetOdMs = 0L
    var piecGodzin = 42.0
    var tydzien = 17.0
    var restartMs = 0L
    /** Notatki researchera: nazwa pliku → treść (Markdown). */
    val notatki = LinkedHashMap<String, String>()

    internal fun nowySchowek(t: String) {
        schowek = t
        historia.removeAll { it.second == t }
        historia.add(0, Triple(hex(6), t, System.currentTimeMillis() / 1000.0))
        while (historia.size > HISTORIA) historia.removeAt(historia.size - 1)
    }

    companion object {
        const val HISTORIA = 25
        const val MIEJSCE = 64L * 1024 * 1024      // skrzynka: tyle bajtów razem, potem 507
        const val CZEKAJ_MS = 3000L                 // długie pytanie o zdarzenia trzyma najwyżej tyle
        private val los = SecureRandom()
        fun hex(b: Int) = ByteArray(b).also { los.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}

private val stany = WeakHashMap<AgentKomputera, StanSchowka>()

/** Stan schowka i plików tego komputera. */
val AgentKomputera.schowkowy: StanSchowka
    get() = synchronized(this) { stany.getOrPut(this) { StanSchowka() } }

internal fun AgentKomputera.schowek(z: AgentKomputera.Zapytanie): MockResponse? {
    val s = schowkowy
    return when (z.co) {
        "GET /api/clipboard" -> ok(JSONObject().put("text", s.schowek.take(20_000)).put("truncated", s.schowek.length > 20_000))
        "POST /api/clipboard" -> {
            val t = z.j.opt("text") as? String ?: return blad(422, "Brak tekstu.")
            if (t.length > 20_000) return blad(413, "Za długi tekst.")
            s.nowySchowek(t)
            ok(JSONObject().put("ok", true))
        }
        "GET /api/clipboard/historia" -> ok(JSONObject().put("wpisy", JSONArray(s.historia.map { (id, t, czas) ->
            JSONObject().put("id", id).put("tekst", t).put("czas", czas)
        })))
        "POST /api/clipboard/historia" -> {
            val id = z.j.optString("id")
            val wpis = s.historia.firstOrNull { it.first == id }
            when (z.j.optString("akcja")) {
                "wyczysc" -> { s.historia.clear(); ok(JSONObject().put("ok", true)) }
                "komputer" -> if (wpis == null) blad(404, "Nie ma takiego wpisu.") else {
                    s.nowySchowek(wpis.second); ok(JSONObject().put("ok", true))
                }
                "usun" -> if (wpis == null) blad(404, "Nie ma takiego wpisu.") else {
                    s.historia.remove(wpis); ok(JSONObject().put("ok", true))
                }
                else -> blad(400, "Nieznana akcja.")
            }
        }
        "GET /api/box" -> ok(JSONObject().put("files", JSONArray(s.skrzynka.map { (n, b) ->
            JSONObject().put("name", n).put("size", b.size)
        })))
        "GET /api/box/file" -> s.skrzynka[z.param("name")]?.let { surowe(it) } ?: blad(404, "Nie ma takiego pliku.")
        "DELETE /api/box/file" -> if (s.skrzynka.remove(z.param("name")) != null) ok(JSONObject().put("ok", true))
            else blad(404, "Nie ma takiego pliku.")
        "PUT /api/box/upload" -> {
            val nazwa = z.r.getHeader("X-Filename")?.let { URLDecoder.decode(it, "UTF-8") }
            if (nazwa.isNullOrBlank() || nazwa.contains('/') || nazwa.contains('\\')) return blad(400, "Zła nazwa pliku.")
            val zajete = s.skrzynka.filterKeys { it != nazwa }.values.sumOf { it.size.toLong() }
            if (zajete + z.bajty.size > StanSchowka.MIEJSCE) return blad(507, "Skrzynka pełna.")
            s.skrzynka[nazwa] = z.bajty
            ok(JSONObject().put("name", nazwa).put("size", z.bajty.size))
        }
        "POST /api/box/schowek" -> {
            val (nazwa, b) = s.plikWSchowku ?: return blad(409, "W schowku nie ma pliku.")
            s.skrzynka[nazwa] = b
            ok(JSONObject().put("name", nazwa).put("size", b.size))
        }
        "GET /api/zdarzenia" -> zdarzenia(s, z)
        "GET /api/claude/stan" -> ok(JSONObject().put("sesje", s.sesjeClaude).put("limity",
            if (!s.widzet) JSONObject().put("supported", false)
            else JSONObject().put("supported", true)
                .put("fiveHour", s.piecGodzin).put("fiveHourReset", za(2 * 3600 + 60))
                .put("sevenDay", s.tydzien).put("sevenDayReset", za(3 * 86400 + 3600))
                .put("saved", s.widzetOdMs)))
        "POST /api/focus-claude" -> if (s.sesjeClaude.length() == 0) blad(404, "Claude nie działa.")
            else ok(JSONObject().put("ok", true))
        "POST /api/restart-claude" -> when {
            s.sesjeClaude.length() == 0 -> blad(404, "Claude nie działa.")
            System.currentTimeMillis() - s.restartMs < 30_000 -> blad(429, "Za szybko.")
            else -> { s.restartMs = System.currentTimeMillis(); ok(JSONObject().put("ok", true)) }
        }
        "POST /api/limity/widzet" -> {
            s.widzet = !s.widzet
            if (s.widzet) s.widzetOdMs = System.currentTimeMillis()
            ok(JSONObject().put("stan", if (s.widzet) "uruchomiony" else "zamkniety"))
        }
        "GET /api/wiedza" -> ok(JSONObject().apply {
            if ("SPIS.md" in s.notatki) put("spis", JSONObject().put("name", "SPIS.md"))
            put("notatki", JSONArray(s.notatki.filterKeys { it != "SPIS.md" }.map { (n, t) ->
                JSONObject().put("name", n).put("title", t.lineSequence().firstOrNull { it.startsWith("# ") }?.drop(2) ?: n)
            }))
        })
        "GET /api/wiedza/plik" -> s.notatki[z.param("name")]?.let {
            MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(it)
        } ?: blad(404, "Nie ma takiej notatki.")
        else -> null
    }
}

/** Długie pytanie: nowa sesja dostaje sam numer; potem zdarzenia po [od], a gdy ich nie ma, czeka. */
private fun AgentKomputera.zdarzenia(s: StanSchowka, z: AgentKomputera.Zapytanie): MockResponse {
    val od = z.param("od")?.toIntOrNull() ?: -1
    val odp = JSONObject().put("sesja", s.sesja)
    if (z.param("sesja") != s.sesja || od < 0) return ok(odp.put("nr", s.nr).put("zdarzenia", JSONArray()))
    if (z.param("czekaj") == "1" && s.nr <= od) {
        // wait() oddaje zamek komputera, więc inne zapytania idą; pchnięcie budzi przez notifyAll().
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        (this as java.lang.Object).wait(StanSchowka.CZEKAJ_MS)
    }
    return ok(odp.put("nr", s.nr).put("zdarzenia", JSONArray(s.zdarzenia.filter { it.getInt("nr") > od })))
}

private fun za(sekund: Int) = java.time.OffsetDateTime.now().plusSeconds(sekund.toLong()).toString()

private fun surowe(b: ByteArray) = MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(b))

private fun AgentKomputera.pchnij(z: JSONObject) = synchronized(this) {
    val s = schowkowy
    s.nr++
    s.zdarzenia += z.put("nr", s.nr)
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    (this as java.lang.Object).notifyAll()
}

// ---- co robi człowiek przy komputerze ----

/** Kopiuje tekst na komputerze (Ctrl+C). */
fun AgentKomputera.kopiujNaKomputerze(t: String) = synchronized(this) { schowkowy.nowySchowek(t) }

/** Kopiuje plik na komputerze (zaznaczony plik, Ctrl+C). */
fun AgentKomputera.kopiujPlikNaKomputerze(nazwa: String, b: ByteArray) = synchronized(this) { schowkowy.plikWSchowku = nazwa to b }

/** Kładzie plik w skrzynce (prawy klik → „Skopiuj do appki”). */
fun AgentKomputera.dodajDoSkrzynki(nazwa: String, b: ByteArray) = synchronized(this) { schowkowy.skrzynka[nazwa] = b }

/** Ctrl+Alt+B: zaznaczony tekst leci na telefon. */
fun AgentKomputera.tekstNaTelefon(t: String) = pchnij(JSONObject().put("rodzaj", "tekst").put("tekst", t))

/** „Kopiuj do appki”: plik trafia do skrzynki i leci zdarzenie do telefonu. */
fun AgentKomputera.plikNaTelefon(nazwa: String, b: ByteArray) {
    dodajDoSkrzynki(nazwa, b)
    pchnij(JSONObject().put("rodzaj", "plik").put("nazwa", nazwa))
}
