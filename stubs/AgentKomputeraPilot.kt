/*
 * Stand-in for the parts of the computer agent that the remote's pad screen talks to (jobs 35–59):
 * the focused text field that typing mirrors (GET /api/tekst-pola with its long poll, /klik,
 * /szukaj, /kursor), the top window and its close / full-screen actions (/api/otworz/wierzch,
 * /api/otworz/okno), a system dialog asking to save (/api/okienko, /api/okienko/klik), the
 * Windows lock screen (/api/blokada/stan) and what is playing (/api/teraz-gra). Its desktop holds
 * one window, a Notepad (x 800–1800, y 100–1000 on a 1920×1080 screen) with an empty text field
 * that has the focus; the mouse pointer starts at 300,300 on the bare desktop and follows the
 * moves the phone sends, so a click reports a text field only inside the Notepad. Keys and text
 * the phone sent to POST /api/input (answered in AgentKomputera) are applied to that field, or to
 * the lock screen's PIN box, from the calls recorded in [AgentKomputera.wpisy]; Ctrl+C, Ctrl+X and
 * Ctrl+V go through the computer's clipboard (AgentKomputeraSchowek.kt), and a chord with Alt or Win
 * types no letter. Closing the Notepad while its text is unsaved raises the "save changes?" dialog.
 * A person at the computer can lock it ([zablokuj]) and start music ([puscMuzyke]). Dictation
 * (/api/dyktuj/ws): the sound of one utterance (16 kHz s16le, from {"t":"start"} to {"t":"koniec"})
 * is "heard" without speech recognition: silence gives an empty result, sound gives its length as
 * the words heard, "(1200 ms)", pasted into the Notepad field (with Enter when asked) and sent back
 * as the result.
 */
package pl.fendavia.stubs

import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** Stan pulpitu zastępczego komputera. */
internal class PulpitPilota {
    var x = 300
    var y = 300
    /** Czy ostatni klik trafił w pole tekstowe (wnętrze Notatnika). */
    var klikWPole = false
    var tekst = StringBuilder()
    var a = 0
    var b = 0
    /** Tyle wpisów [AgentKomputera.wpisy] już naniesiono na pole. */
    var naniesione = 0
    var notatnik = true
    var zapisany = ""
    var okienkoNr = 0
    var okienko = false
    var zablokowany = false
    var pinWpisany = StringBuilder()
    var pinWindows = "2468"
    var tytul: String? = null
    var wykonawca = ""
    var gra = false
    var poz = 0
    /** Dyktowanie: bajty dźwięku bieżącej wypowiedzi i jej najgłośniejsza próbka. */
    var dyktBajty = 0
    var dyktSzczyt = 0
}

private val stany = java.util.WeakHashMap<AgentKomputera, PulpitPilota>()
internal val AgentKomputera.pulpit: PulpitPilota get() = synchronized(stany) { stany.getOrPut(this) { PulpitPilota() } }

/** Ktoś przy komputerze blokuje go (Win+L); odblokuje go PIN Windows [pin]. */
fun AgentKomputera.zablokuj(pin: String = "2468") = synchronized(this) { pulpit.zablokowany = true; pulpit.pinWindows = pin }
/** Ktoś przy komputerze puszcza muzykę. */
fun AgentKomputera.puscMuzyke(tytul: String, wykonawca: String) = synchronized(this) {
    pulpit.tytul = tytul; pulpit.wykonawca = wykonawca; pulpit.gra = true
}
/** Tekst w polu Notatnika na komputerze. */
val AgentKomputera.tekstPola: String get() = synchronized(this) { nanies(); pulpit.tekst.toString() }
val AgentKomputera.zablokowany: Boolean get() = synchronized(this) { nanies(); pulpit.zablokowany }

internal fun AgentKomputera.pilot(z: AgentKomputera.Zapytanie): MockResponse? {
    val p = pulpit
    nanies()
    return when (z.co) {
        "GET /api/tekst-pola" -> {
            val s = skrot(p)
            if (z.param("czekaj") == "1" && z.param("mam") == s)
                ok(JSONObject().put("skrot", s).put("bez_zmian", true)).setHeadersDelay(700, TimeUnit.MILLISECONDS)
            else pole(p)
        }
        "GET /api/tekst-pola/klik" -> ok(JSONObject().put("pole", p.klikWPole && p.notatnik && !p.zablokowany))
        "POST /api/tekst-pola/szukaj" -> ok(JSONObject().put("ok", p.notatnik))
        "POST /api/tekst-pola/kursor" -> when {
            !p.notatnik -> blad(409, "Brak pola.")
            z.j.optString("mam") != skrot(p) -> blad(409, "Pole się zmieniło.")
            else -> {
                p.a = z.j.optInt("a").coerceIn(0, p.tekst.length)
                p.b = z.j.optInt("b").coerceIn(p.a, p.tekst.length)
                ok(lustro(p).put("ustawiono", true))
            }
        }
        "GET /api/otworz/wierzch" ->
            if (!p.notatnik) null
            else ok(JSONObject().put("jest", true).put("okno", OKNO).put("nazwa", "Notatnik").put("id", "notepad")
                .put("kolor", "#3b7dd8").put("karty", 0).put("razem", JSONArray()).put("ekran", 1).put("max", false))
        "POST /api/otworz/okno" -> when {
            z.j.optLong("okno") != OKNO || !p.notatnik -> null
            z.j.optString("akcja") == "zamknij" -> {
                if (p.tekst.toString() == p.zapisany) p.notatnik = false
                else { p.okienko = true; p.okienkoNr++ }
                ok(JSONObject().put("ok", true))
            }
            z.j.optString("akcja") in setOf("wierzch", "ekran", "zwin", "powieksz") -> ok(JSONObject().put("ok", true))
            else -> blad(400, "Nieznana akcja.")
        }
        "GET /api/okienko" ->
            if (!p.okienko) ok(JSONObject().put("jest", false))
            else ok(JSONObject().put("jest", true).put("nr", p.okienkoNr).put("program", "Notatnik")
                .put("glowny", 0).put("przyciski", JSONArray(listOf("Zapisz", "Nie zapisuj", "Anuluj"))))
        "POST /api/okienko/klik" -> when {
            !p.okienko || z.j.optInt("nr") != p.okienkoNr -> blad(409, "Okienko się zmieniło.")
            z.j.optInt("ktory") !in 0..2 -> blad(400, "Nie ma takiego przycisku.")
            else -> {
                p.okienko = false
                when (z.j.optInt("ktory")) {
                    0 -> { p.zapisany = p.tekst.toString(); p.notatnik = false }
                    1 -> p.notatnik = false
                }
                ok(JSONObject().put("ok", true))
            }
        }
        "GET /api/blokada/stan" -> ok(JSONObject().put("zablokowany", p.zablokowany).put("dostepny", true))
        "GET /api/teraz-gra" -> if (p.tytul == null) null else ok(terazGra(p))
        "POST /api/teraz-gra" -> when {
            p.tytul == null -> null
            else -> {
                when (z.j.optString("co")) {
                    "pauza" -> p.gra = !p.gra
                    "przod" -> p.poz = (p.poz + 10).coerceAtMost(DL)
                    "tyl" -> p.poz = (p.poz - 10).coerceAtLeast(0)
                    "nast", "poprz" -> p.poz = 0
                    else -> return blad(400, "Nieznane polecenie.")
                }
                ok(terazGra(p))
            }
        }
        else -> null
    }
}

private const val OKNO = 4242L
private const val DL = 215

private fun terazGra(p: PulpitPilota): JSONObject =
    if (p.tytul == null) JSONObject().put("jest", false)
    else JSONObject().put("jest", true).put("gra", p.gra).put("serwis", "spotify").put("tytul", p.tytul)
        .put("wykonawca", p.wykonawca).put("program", "Spotify").put("poz", p.poz).put("dl", DL)

private fun AgentKomputera.pole(p: PulpitPilota): MockResponse =
    if (!p.notatnik || p.zablokowany) ok(JSONObject().put("skrot", skrot(p)).put("ok", false)) else ok(lustro(p))

private fun lustro(p: PulpitPilota) = JSONObject().put("skrot", skrot(p)).put("ok", true)
    .put("tekst", p.tekst.toString()).put("kursor", p.a).put("koniec", p.b)

private fun skrot(p: PulpitPilota): String {
    val s = "${p.notatnik}|${p.zablokowany}|${p.a}|${p.b}|${p.tekst}"
    return MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
}

/** Nanosi na pole (albo na okno PIN-u) wejście, które przyszło od ostatniego razu. */
private fun AgentKomputera.nanies() {
    val p = pulpit
    while (p.naniesione < wpisy.size) {
        val w = wpisy[p.naniesione++]
        val ws = w.metoda == "WS" && w.sciezka == "/api/ws"
        if (!ws && (w.metoda != "POST" || w.sciezka != "/api/input")) continue
        val j = runCatching { JSONObject(w.cialo) }.getOrNull() ?: continue
        if (j.optString("t") == "move") {
            p.x = (p.x + j.optInt("dx")).coerceIn(0, 1919); p.y = (p.y + j.optInt("dy")).coerceIn(0, 1079)
            continue
        }
        if (j.optString("t") == "click") p.klikWPole = p.notatnik && p.x in 800..1800 && p.y in 100..1000
        if (ws) continue
        if (p.zablokowany) { blokada(p, j); continue }
        if (!p.notatnik) continue
        when (j.optString("t")) {
            "text" -> wstaw(p, j.optString("text"))
            "keys" -> {
                val k = j.optJSONArray("keys") ?: continue
                val l = (0 until k.length()).map { k.optString(it) }
                klawisz(p, l.last(), "shift" in l, "ctrl" in l, "alt" in l || "win" in l)
            }
            "edycja" -> {
                val kroki = j.optJSONArray("kroki") ?: continue
                for (i in 0 until kroki.length()) {
                    val s = kroki.optJSONObject(i) ?: continue
                    if (s.has("tekst")) wstaw(p, s.optString("tekst"))
                    else repeat(s.optInt("n", 1).coerceIn(0, 400)) { klawisz(p, s.optString("k"), s.optBoolean("shift"), s.optBoolean("ctrl")) }
                }
            }
        }
    }
}

private fun blokada(p: PulpitPilota, j: JSONObject) {
    if (!j.optBoolean("blokada")) return
    when (j.optString("t")) {
        "text" -> p.pinWpisany.append(j.optString("text"))
        "keys" -> if (j.optJSONArray("keys")?.optString(0) == "enter") {
            if (p.pinWpisany.toString() == p.pinWindows) p.zablokowany = false
            p.pinWpisany.setLength(0)
        }
    }
}

private fun wstaw(p: PulpitPilota, t: String) {
    p.tekst.replace(p.a, p.b, t)
    p.a += t.length; p.b = p.a
}

/** Klawisz w polu tekstowym, jak w Notatniku; Ctrl+C, Ctrl+X i Ctrl+V idą przez schowek komputera. */
private fun AgentKomputera.klawisz(p: PulpitPilota, k: String, shift: Boolean, ctrl: Boolean, alt: Boolean = false) {
    if (alt && k.length == 1) return // Alt albo Win z literą to skrót, nie litera
    val n = p.tekst.length
    fun slowo(od: Int, krok: Int): Int {
        var i = od
        while (i + (if (krok < 0) -1 else 0) in 0 until n && p.tekst[i + (if (krok < 0) -1 else 0)] == ' ') i += krok
        while (i + (if (krok < 0) -1 else 0) in 0 until n && p.tekst[i + (if (krok < 0) -1 else 0)] != ' ') i += krok
        return i
    }
    // kotwica zaznaczenia: przy shift rusza się koniec b (albo a, gdy zaznaczenie idzie w lewo)
    fun idz(cel: Int) {
        val c = cel.coerceIn(0, n)
        if (shift) { if (c < p.a || (p.a == p.b && c < p.a)) p.a = c else p.b = c } else { p.a = c; p.b = c }
    }
    when (k) {
        "left" -> idz(if (!shift && p.a != p.b) p.a else if (ctrl) slowo(p.a, -1) else p.a - 1)
        "right" -> idz(if (!shift && p.a != p.b) p.b else if (ctrl) slowo(p.b, 1) else p.b + 1)
        "home" -> idz(p.tekst.lastIndexOf("\n", p.a - 1) + 1)
        "end" -> idz(p.tekst.indexOf("\n", p.b).let { if (it < 0) n else it })
        "backspace" -> if (p.a != p.b) wstaw(p, "") else if (p.a > 0) {
            val od = if (ctrl) slowo(p.a, -1) else p.a - 1
            p.tekst.delete(od, p.a); p.a = od; p.b = od
        }
        "delete" -> if (p.a != p.b) wstaw(p, "") else if (p.a < n) p.tekst.deleteCharAt(p.a)
        "enter" -> wstaw(p, "\n")
        "a" -> if (ctrl) { p.a = 0; p.b = n } else wstaw(p, if (shift) "A" else "a")
        "c", "x" -> if (!ctrl) wstaw(p, if (shift) k.uppercase() else k) else if (p.a != p.b) {
            schowkowy.nowySchowek(p.tekst.substring(p.a, p.b)); if (k == "x") wstaw(p, "")
        }
        "v" -> wstaw(p, if (ctrl) schowkowy.schowek else if (shift) "V" else "v")
        "space" -> wstaw(p, " ")
        else -> if (!ctrl && k.length == 1) wstaw(p, if (shift) k.uppercase() else k)
    }
}

/** Dźwięk dyktowania (PCM 16 kHz, 16 bitów, mono, little-endian). */
internal fun AgentKomputera.dzwiekDyktowania(b: ByteArray) {
    val p = pulpit
    p.dyktBajty += b.size
    for (i in 0 until b.size - 1 step 2) {
        val a = Math.abs((b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8))
        if (a > p.dyktSzczyt) p.dyktSzczyt = a
    }
}

/** Ramki kanału dyktowania; null = nie mój kanał. */
internal fun AgentKomputera.dyktowanieRamki(sciezka: String, tekst: String, ws: okhttp3.WebSocket): Unit? {
    if (sciezka != "/api/dyktuj/ws") return null
    val j = runCatching { JSONObject(tekst) }.getOrNull() ?: return Unit
    val p = pulpit
    when (j.optString("t")) {
        "start", "anuluj" -> { p.dyktBajty = 0; p.dyktSzczyt = 0 }
        "koniec" -> {
            // Bez rozpoznawania mowy: cisza to nic, dźwięk to jego długość (32 bajty na milisekundę).
            val slowa = if (p.dyktSzczyt < 500) "" else "(${p.dyktBajty / 32} ms)"
            nanies()
            if (slowa.isNotEmpty()) { wstaw(p, slowa); if (j.optBoolean("enter")) wstaw(p, "\n") }
            p.dyktBajty = 0; p.dyktSzczyt = 0
            ws.send(JSONObject().put("t", "wynik").put("tekst", slowa).put("uciete", false).put("koniec", true)
                .put("ms", JSONObject().put("ladowanie", 0).put("rozpoznanie", 5).put("wklejenie", 5)).toString())
        }
    }
    return Unit
}
