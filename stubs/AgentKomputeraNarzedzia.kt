/*
 * Stand-in for the tools part of the computer agent (NETWORK.md §2.3, §2.4 "/api/open" rysuj,
 * §2.6, §2.8 midi, §2.9 pulpit skala and stream): the "Otwórz" list of programs and its open windows,
 * browser tabs and recent files; screenshots (a small JPEG of the "screen", the saved shot in the box, the
 * frame shown on the screen, text read from it, the folder opened and closed); the drawing window
 * opened and closed for the drawing channel (/api/rysuj/ws: frames are recorded, the greeting is in
 * the OK map); MIDI messages; the desktop's picture over plain UDP (/api/pulpit/ws {"t":"udp"} gets a
 * port and token; after the phone's 'H' with that token, the small H.264 picture of AgentKomputeraTv
 * cut into type-86 packets, 10 a second while the phone keeps knocking). Windows exist only after the
 * phone opened a program; every reply follows from what the phone sent. Nothing here is a rebuild of
 * the real program.
 */
package pl.fendavia.stubs

import java.io.ByteArrayOutputStream
import java.util.WeakHashMap
import javax.imageio.ImageIO
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Stan narzędzi zastępczego komputera. */
internal class StanNarzedzi {
    /** Programy, które komputer zna: id → nazwa, rodzaj. */
    val programy = linkedMapOf(
        "notatnik" to ("Notatnik" to "program"),
        "spotify" to ("Spotify" to "program"),
        "firefox" to ("Firefox" to "program"),
        "kalkulator" to ("Kalkulator" to "program"),
        "poczta" to ("Poczta" to "strona"),
    )
    /** Otwarte okna: nr → id programu; karty przeglądarki: nr okna → tytuły. */
    val okna = linkedMapOf<Long, String>()
    val karty = HashMap<Long, MutableList<String>>()
    var wierzch = 0L
    var nastepneOkno = 101L
    /** Zrzuty zapisane w skrzynce: nazwa → JPEG. */
    val zrzuty = linkedMapOf<String, ByteArray>()
    var folderOtwarty = false
    var ramka: JSONObject? = null
    var oknoRysowania = false
}

private val stany = WeakHashMap<AgentKomputera, StanNarzedzi>()
internal val AgentKomputera.stanNarzedzi: StanNarzedzi get() = synchronized(stany) { stany.getOrPut(this) { StanNarzedzi() } }

private const val SKROT = "00000000000000"

/** Zapytania narzędzi; null = nie moja ścieżka. */
internal fun AgentKomputera.narzedzia(z: AgentKomputera.Zapytanie): MockResponse? {
    val s = stanNarzedzi
    val j = z.j
    return when (z.co) {
        "GET /api/otworz" -> {
            val skrot = SKROT + "%02x".format(s.programy.size)
            if (z.param("mam") == skrot) ok(JSONObject().put("gotowa", true).put("bez_zmian", true))
            else ok(JSONObject().put("gotowa", true).put("skrot", skrot).put("przegladarka", "Firefox")
                .put("pozycje", JSONArray(s.programy.map { (id, p) ->
                    JSONObject().put("id", id).put("nazwa", p.first).put("rodzaj", p.second)
                })))
        }
        "POST /api/otworz" -> when {
            j.has("szukaj") -> {
                val nr = otworzOkno(s, "firefox")
                s.karty.getOrPut(nr) { mutableListOf() } += "Google: " + j.optString("szukaj")
                ok(JSONObject().put("jak", "szukaj"))
            }
            s.programy[j.optString("id")] == null -> blad(404, "Nie ma takiego programu.")
            j.has("plik") -> {
                val p = pliki(j.optString("id")).getOrNull(j.optInt("plik"))
                if (p == null || p.optString("h") != j.optString("h")) blad(409, "Lista plików się zmieniła.")
                else { otworzOkno(s, j.optString("id")); ok(JSONObject().put("jak", "plik")) }
            }
            else -> {
                val id = j.optString("id")
                val bylo = s.okna.entries.firstOrNull { it.value == id }?.key
                if (bylo != null) { s.wierzch = bylo; ok(JSONObject().put("jak", "wierzch")) }
                else {
                    otworzOkno(s, id)
                    ok(JSONObject().put("jak", if (s.programy[id]?.second == "strona") "strona" else "start"))
                }
            }
        }
        "GET /api/otworz/okna" -> ok(JSONObject().put("okna", JSONArray(s.okna.map { (nr, id) ->
            JSONObject().put("okno", nr).put("nazwa", s.programy[id]?.first ?: id).put("id", id)
                .put("ile", 1).put("karty", s.karty.containsKey(nr))
        })))
        "GET /api/otworz/wierzch" -> {
            val id = s.okna[s.wierzch]
            if (id == null) null
            else ok(JSONObject().put("jest", true).put("okno", s.wierzch).put("nazwa", s.programy[id]?.first ?: id)
                .put("id", id).put("karty", s.karty.containsKey(s.wierzch)))
        }
        "POST /api/otworz/okno" -> {
            val nr = j.optLong("okno")
            if (nr !in s.okna) null
            else when (j.optString("akcja")) {
                "zamknij" -> { s.okna.remove(nr); s.karty.remove(nr); if (s.wierzch == nr) s.wierzch = 0; ok(JSONObject().put("ok", true)) }
                "wierzch", "powieksz" -> { s.wierzch = nr; ok(JSONObject().put("ok", true)) }
                "zwin", "ekran" -> ok(JSONObject().put("ok", true))
                else -> blad(400, "Nieznana akcja.")
            }
        }
        "GET /api/otworz/karty" -> {
            val nr = z.param("okno")?.toLongOrNull() ?: 0L
            val k = s.karty[nr] ?: return blad(404, "To okno nie ma kart.")
            ok(kartyJson(k))
        }
        "POST /api/otworz/karta" -> {
            val k = s.karty[j.optLong("okno")] ?: return blad(404, "To okno nie ma kart.")
            val nr = j.optInt("karta")
            if (nr !in k.indices) return blad(404, "Tej karty już nie ma.")
            if (j.optString("akcja") == "zamknij") k.removeAt(nr) else k.add(k.removeAt(nr))
            ok(kartyJson(k))
        }
        "GET /api/otworz/pliki" -> {
            val id = z.param("id") ?: ""
            if (s.programy[id]?.second != "program") blad(400, "Ten program nie ma listy ostatnich plików.")
            else ok(JSONObject().put("pliki", JSONArray(pliki(id))))
        }
        "GET /api/screen/shot" -> MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(ekran()))
        "POST /api/screen/shot-save" -> {
            val nazwa = "zrzut-%03d.jpg".format(s.zrzuty.size + 1)
            s.zrzuty[nazwa] = ekran()
            if (j.optBoolean("pokaz")) s.folderOtwarty = true
            ok(JSONObject().put("name", nazwa).put("folder", j.optString("folder"))
                .put("schowek", j.optBoolean("schowek")))
        }
        "GET /api/box/file" -> s.zrzuty[z.param("name")]?.let {
            MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(it))
        }
        "POST /api/screen/ramka" -> { s.ramka = j.takeIf { it.has("w") }; ok(JSONObject().put("ok", true)) }
        "POST /api/screen/tekst" -> ok(JSONObject().put("tekst",
            if (j.optString("co") == "kawalek") "Tekst z kawałka %.2f,%.2f %.2fx%.2f".format(
                j.optDouble("x"), j.optDouble("y"), j.optDouble("w"), j.optDouble("h"))
            else "Tekst z okna: " + (s.programy[s.okna[s.wierzch]]?.first ?: "Pulpit")))
        "POST /api/screen/zamknij-folder" ->
            if (!s.folderOtwarty) blad(409, "Folder nie jest otwarty.")
            else { s.folderOtwarty = false; ok(JSONObject().put("ok", true)) }
        "POST /api/open" -> when (j.optString("what")) {
            "rysuj" -> { s.oknoRysowania = true; ok(JSONObject().put("ok", true)) }
            "rysujKoniec" -> { s.oknoRysowania = false; ok(JSONObject().put("ok", true)) }
            else -> null
        }
        "POST /api/midi" ->
            if (j.optString("t") !in setOf("cc", "nuta") || j.optInt("wartosc", -1) !in 0..127) blad(400, "Zła wiadomość MIDI.")
            else ok(JSONObject().put("ok", true))
        "POST /api/pulpit/skala/powrot" -> ok(JSONObject().put("ok", true))
        else -> null
    }
}

/**
 * Pulpit (/api/pulpit/ws): na {"t":"udp"} port UDP na pętli i 16-bajtowy żeton. Pierwsze 'H' z tym
 * żetonem zaczyna obraz: 10 razy na sekundę klatka H.264 (klatkaH264: SPS, PPS, IDR) w kawałkach
 * typu 86 po najwyżej 1200 B, póki telefon puka 'H' (cisza 3 s kończy). 'H' i 'K' są zapisywane.
 */
internal fun AgentKomputera.pulpitRamki(sciezka: String, tekst: String, ws: WebSocket): Unit? {
    if (sciezka != "/api/pulpit/ws") return null
    if (runCatching { JSONObject(tekst).optString("t") }.getOrNull() != "udp") return Unit
    val zeton = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
    val g = java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())
    ws.send(JSONObject().put("udp", JSONObject().put("port", g.localPort)
        .put("zeton", java.util.Base64.getEncoder().encodeToString(zeton))).toString())
    Thread({ g.use {
        val b = ByteArray(64)
        val p = java.net.DatagramPacket(b, b.size)
        g.soTimeout = 100
        var puk = System.currentTimeMillis()
        var nr = -1
        while (System.currentTimeMillis() - puk < 3000) {
            val od = try { g.receive(p); p.length } catch (_: java.net.SocketTimeoutException) { 0 }
            if (od == 17 && (b[0] == 'H'.code.toByte() || b[0] == 'K'.code.toByte()) && b.copyOfRange(1, 17).contentEquals(zeton)) {
                puk = System.currentTimeMillis()
                if (b[0] == 'K'.code.toByte() || nr < 0) zapisz(AgentKomputera.Wpis("UDP", sciezka, "${b[0].toInt().toChar()} (żeton)", null))
                if (nr < 0) nr = 0
                g.connect(p.socketAddress)
            }
            if (nr < 0) continue
            val k = klatkaH264(nr)
            val ile = (k.size + 1185) / 1186
            for (i in 0 until ile) {
                val h = java.nio.ByteBuffer.allocate(14).put(86.toByte()).putInt(nr).putShort(i.toShort()).putShort(ile.toShort())
                    .put(1.toByte()).putInt(System.currentTimeMillis().toInt()).array()
                val d = h + k.copyOfRange(i * 1186, minOf(k.size, (i + 1) * 1186))
                if (runCatching { g.send(java.net.DatagramPacket(d, d.size)) }.isFailure) return@Thread
            }
            nr++
        }
    } }, "komputer-pulpit-obraz").apply { isDaemon = true }.start()
    return Unit
}

/** Ramki kanałów narzędzi: rysowanie tylko je zapisuje (zapisuje je już wspólne gniazdo). */
internal fun AgentKomputera.narzedziaRamki(sciezka: String, tekst: String, ws: WebSocket): Unit? =
    if (sciezka == "/api/rysuj/ws") Unit else null

private fun otworzOkno(s: StanNarzedzi, id: String): Long {
    val nr = s.nastepneOkno++
    s.okna[nr] = id
    if (id == "firefox") s.karty[nr] = mutableListOf("Strona startowa")
    s.wierzch = nr
    return nr
}

private fun kartyJson(k: List<String>) = JSONObject().put("karty", JSONArray(k.mapIndexed { i, t ->
    JSONObject().put("karta", i).put("tytul", t).put("aktywna", i == k.lastIndex)
}))

/** Ostatnie pliki programu: nazwy wynikają z id, skrót z nazwy. */
private fun pliki(id: String) = (0 until 2).map { i ->
    val nazwa = "$id-${i + 1}.txt"
    JSONObject().put("plik", i).put("nazwa", nazwa).put("h", "%08x".format(nazwa.hashCode()))
}

/** Mały JPEG „ekranu” komputera. */
private fun ekran(): ByteArray {
    val b = java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 36) b.setRGB(x, y, if (y < 6) 0x2050a0 else 0xe0e0e0)
    return ByteArrayOutputStream().also { ImageIO.write(b, "jpg", it) }.toByteArray()
}
