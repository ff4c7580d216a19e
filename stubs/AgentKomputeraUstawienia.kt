/*
 * Stand-in for the computer agent's settings-side endpoints (NETWORK.md §2.7, 2.8, 2.11): power
 * (POST /api/komputer: lock, sleep, shut down with its pending state, cancel), the agent's own
 * restart (POST /api/restart, away about 10 s), the tunnel's device list and forgetting a device
 * (GET /api/tunel, POST /api/tunel/zapomnij; the list is the phones the stand-in handed keys to),
 * the problem report (POST /api/zgloszenie, at most one in 30 s) and the inbox "Skrzynka" that the
 * settings backup uses (PUT /api/box/upload, GET /api/box, GET /api/box/file?name=). It answers
 * only from what the app sent; every call is also in wpisy.
 */
package pl.fendavia.stubs

import java.net.URLDecoder
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Stan obszaru ustawień jednego zastępczego komputera. */
internal class StanUstawien {
    /** Do kiedy (ms) komputer się wyłącza; 0 = nic nie czeka. */
    var wylaczDo = 0L
    /** Od kiedy (ms) program się restartuje. */
    var restartOd = 0L
    /** Kiedy (ms) przyszło ostatnie przyjęte zgłoszenie. */
    var zgloszenieOd = 0L
    /** Przyjęte zgłoszenia (ciała JSON). */
    val zgloszenia = mutableListOf<JSONObject>()
    /** Skrzynka: nazwa → bajty. */
    val skrzynka = LinkedHashMap<String, ByteArray>()
}

private val stanyUstawien = java.util.WeakHashMap<AgentKomputera, StanUstawien>()

internal val AgentKomputera.ustawieniaStan: StanUstawien
    get() = synchronized(stanyUstawien) { stanyUstawien.getOrPut(this) { StanUstawien() } }

/** Skróty kluczy telefonów spoza domu, które komputer wydał (lista zastępczego komputera). */
@Suppress("UNCHECKED_CAST")
private fun AgentKomputera.klucze(): MutableList<String> =
    AgentKomputera::class.java.getDeclaredField("klucze").apply { isAccessible = true }.get(this) as MutableList<String>

private fun sha256(s: String) =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

internal fun AgentKomputera.ustawienia(z: AgentKomputera.Zapytanie): MockResponse? {
    val s = ustawieniaStan
    val teraz = System.currentTimeMillis()
    return when (z.co) {
        "POST /api/komputer" -> when (z.j.optString("akcja")) {
            "zablokuj", "uspij" -> ok(JSONObject().put("ok", true))
            "wylacz" -> { s.wylaczDo = teraz + 30_000L; ok(JSONObject().put("ok", true).put("zostalo_s", 30)) }
            "anuluj" ->
                if (s.wylaczDo < teraz) blad(409, "Nic się nie wyłącza.")
                else { s.wylaczDo = 0L; ok(JSONObject().put("ok", true)) }
            else -> blad(422, "Nieznana akcja: ${z.j.optString("akcja")}")
        }
        "POST /api/restart" ->
            if (teraz - s.restartOd < 10_000L) blad(429, "Program już wraca.")
            else { s.restartOd = teraz; ok(JSONObject().put("ok", true)) }
        "GET /api/tunel" -> {
            val ten = z.r.getHeader("X-Urzadzenie")?.let { sha256(it).take(8) } ?: ""
            val lista = JSONArray()
            klucze().forEachIndexed { i, h -> lista.put(JSONObject().put("id", h.take(8)).put("nazwa", "Telefon ${i + 1}").put("data", "2026-12-16")) }
            ok(JSONObject().put("wlaczony", pozaDomem).put("to_urzadzenie", ten).put("urzadzenia", lista))
        }
        "POST /api/tunel/zapomnij" -> {
            val k = klucze()
            val h = k.firstOrNull { it.take(8) == z.j.optString("id") }
            if (h == null) blad(404, "Nie ma takiego urządzenia.") else { k.remove(h); ok(JSONObject().put("ok", true)) }
        }
        "POST /api/zgloszenie" -> when {
            z.j.optString("tekst").trim().length < 3 -> blad(400, "Za krótki opis.")
            teraz - s.zgloszenieOd < 30_000L -> blad(429, "Za często. Spróbuj za chwilę.")
            else -> { s.zgloszenieOd = teraz; s.zgloszenia += z.j; ok(JSONObject().put("ok", true)) }
        }
        "PUT /api/box/upload" -> {
            val nazwa = URLDecoder.decode(z.r.getHeader("X-Filename") ?: "", "UTF-8")
            if (nazwa.isBlank() || '/' in nazwa || '\\' in nazwa) blad(400, "Zła nazwa pliku.")
            else { s.skrzynka[nazwa] = z.bajty; ok(JSONObject().put("ok", true).put("name", nazwa)) }
        }
        "GET /api/box" -> ok(JSONObject().put("files", JSONArray(s.skrzynka.map { (n, b) -> JSONObject().put("name", n).put("size", b.size) })))
        "GET /api/box/file" -> s.skrzynka[z.param("name") ?: ""]?.let { b ->
            MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(b))
        } ?: blad(404, "Nie ma takiego pliku.")
        else -> null
    }
}
