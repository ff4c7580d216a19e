/*
 * Holds shared Compose state for Claude sessions, usage limits and notes, filled by asynchronous
 * requests through Pilot and read by observers of these fields. odswiez fetches the status,
 * rebuilds sesje, then passes the limity object to przyjmijLimity, which formats reset countdowns
 * with zaIle and the measurement age with temu. notatkiPobierz fills the note list, and czytaj
 * loads one note into czytana. The other actions send commands or keystrokes through Pilot and
 * Sterowanie and report the outcome with Sterowanie.pokaz. Lists are cleared and refilled in
 * place, so observers keep the same list instances.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.Wynik

/** Stan z /api/claude/stan (+ notatki z /api/wiedza), współdzielony. */
object ClaudeStan {

    /** Pojedyncza sesja Claude'a. */
    class Sesja(
        val nazwa: String,
        val status: String,
        val wiekS: Int,
        val effort: String,
        val tryb: String,
        val czeka: String,
        val plan: List<Krok>,
        val procent: Int? = null,
        val zostaloS: Int? = null
    )

    class Krok(val tresc: String, val stan: String)

    /**
     * Replaced in full on each successful refresh that carries JSON, and capped at 20 entries.
     */
    val sesje = mutableStateListOf<Sesja>()
    /** Limit użycia (5 godzin, tydzień, tydzień Fable). */
    class Limit(val nazwa: String, val procent: Int?, val reset: String)

    /**
     * Rebuilt by every przyjmijLimity call: either empty, or two or three rows when the optional
     * Fable entry is present.
     */
    val limity = mutableStateListOf<Limit>()
    var limityOpis by mutableStateOf("")
    /**
     * Empty means the status was read or the error was not a 404. Otherwise it holds the reason
     * the status is missing.
     */
    var brak by mutableStateOf("")

    /**
     * True only when some session's status is exactly "czeka". An empty list gives false.
     */
    fun czeka(): Boolean = sesje.any { it.status == "czeka" }

    /** GET /api/claude/stan. */
    fun odswiez() {
        // On any failure, sesje and limity keep their previous contents. Only a 404 sets brak, and
        // its text depends on whether the route is TUNEL.
        Pilot.obok("GET", "/api/claude/stan", null) { w ->
            if (w !is Wynik.Ok) {
                brak = if (w is Wynik.Blad && w.kod == 404) {
                    if (Pilot.droga == Droga.TUNEL)
                        tr("Stanu Claude'a nie ma poza domem.", "Claude's status isn't available away from home.")
                    else
                        tr("Ten pilot nie podaje stanu Claude'a.", "This pilot doesn't report Claude's status.")
                } else ""
                return@obok
            }
            brak = ""
            // An Ok result without JSON returns after brak is cleared, so the old sessions remain.
            val j = w.json ?: return@obok
            sesje.clear()
            val arr = j.optJSONArray("sesje") ?: JSONArray()
            // Non-object entries are skipped, so fewer than 20 sessions may appear even when the
            // array holds 20 or more.
            for (i in 0 until arr.length().coerceAtMost(20)) {
                val o = arr.optJSONObject(i) ?: continue
                val plan = ArrayList<Krok>()
                val pa = o.optJSONArray("plan")
                if (pa != null) for (k in 0 until pa.length().coerceAtMost(15)) {
                    val p = pa.optJSONObject(k) ?: continue
                    plan.add(Krok(((p.opt("content") as? String) ?: "").take(120),
                        (p.opt("status") as? String) ?: ""))
                }
                // Missing strings become empty and a missing wiek_s becomes 0. Non-numeric procent
                // or zostalo_s stay null, and numbers are clamped: procent 130 gives 100, and
                // zostalo_s 90000 gives 86400.
                sesje.add(Sesja(
                    nazwa = ((o.opt("nazwa") as? String) ?: tr("(okno)", "(window)")).take(40),
                    status = (o.opt("status") as? String) ?: "",
                    wiekS = o.optInt("wiek_s", 0),
                    effort = ((o.opt("effort") as? String) ?: "").take(20),
                    tryb = ((o.opt("tryb") as? String) ?: "").take(30),
                    czeka = ((o.opt("czeka") as? String) ?: "").take(80),
                    plan = plan,
                    procent = (o.opt("procent") as? Number)?.toInt()?.coerceIn(0, 100),
                    zostaloS = (o.opt("zostalo_s") as? Number)?.toInt()?.coerceIn(0, 86400)
                ))
            }
            // Runs even when "limity" is absent, which yields the unavailable message and an empty
            // list.
            przyjmijLimity(j.optJSONObject("limity"))
        }
    }

    private fun przyjmijLimity(j: JSONObject?) {
        limity.clear()
        // A missing object and supported=false are treated the same way.
        if (j == null || !j.optBoolean("supported", false)) {
            limityOpis = tr("Limity niedostępne (widżet limitów nie zapisał danych).",
                "Limits unavailable (the limits widget hasn't saved any data).")
            return
        }
        // Rounds to the nearest integer and clamps the result: 42.5 gives 43, and -3 gives 0. It
        // returns null when the key is absent or not a number.
        fun procOpt(klucz: String): Int? {
            val v = j.opt(klucz) as? Number ?: return null
            return Math.round(v.toDouble()).toInt().coerceIn(0, 100)
        }
        limity.add(Limit(tr("5 godzin", "5 hours"), procOpt("fiveHour"), zaIle(j.opt("fiveHourReset") as? String)))
        limity.add(Limit(tr("Tydzień", "Week"), procOpt("sevenDay"), zaIle(j.opt("sevenDayReset") as? String)))
        // The Fable row is added only when the key exists and is not JSON null. Its percent can
        // still be null if the value isn't numeric.
        if (j.has("fable") && !j.isNull("fable")) {
            limity.add(Limit(tr("Tydzień Fable", "Fable week"), procOpt("fable"), zaIle(j.opt("fableReset") as? String)))
        }
        // saved is compared as epoch milliseconds with System.currentTimeMillis. A zero or missing
        // value leaves limityOpis empty.
        val saved = (j.opt("saved") as? Number)?.toLong()
        limityOpis = if (saved != null && saved > 0L) {
            val sek = (System.currentTimeMillis() - saved) / 1000
            tr("pomiar sprzed ", "measured ") + temu(sek)
        } else ""
    }

    /**
     * Parses an ISO-8601 timestamp with an offset. For example, 90061 s ahead gives "1 d 1 h" and
     * 3700 s gives "1 h 1 min". Any parse error gives an empty string.
     */
    private fun zaIle(iso: String?): String {
        if (iso.isNullOrEmpty()) return ""
        return try {
            val sek = (OffsetDateTime.parse(iso).toInstant().toEpochMilli()
                    - System.currentTimeMillis()) / 1000
            if (sek <= 0) tr("reset minął", "reset passed")
            else tr("reset za ", "resets in ") + when {
                sek >= 86400 -> "${sek / 86400} d ${(sek % 86400) / 3600} h"
                sek >= 3600 -> "${sek / 3600} h ${(sek % 3600) / 60} min"
                else -> "${sek / 60} min"
            }
        } catch (e: Exception) { "" }
    }

    /**
     * 59 s gives "just now", 3599 s gives 59 min, and 7260 s gives 2 h 1 min. There is no day
     * unit, and negative ages fall into the first branch.
     */
    fun temu(sek: Long): String =
        if (sek < 60) tr("przed chwilą", "just now")
        else if (sek < 3600) "${sek / 60} min"
        else "${sek / 3600} h ${(sek % 3600) / 60} min"

    /**
     * Delayed steps in slowo are posted here, so they run on the main thread.
     */
    private val glowny = Handler(Looper.getMainLooper())

    /** Wpisuje tekst i wciska Enter (drugi Enter po 600 ms, gdy enter2). */
    fun slowo(t: String, enter2: Boolean = false, gotowe: (Boolean) -> Unit = {}) {
        // The chain types the text, waits 300 ms (400 ms with enter2), presses Enter, and
        // optionally waits 600 ms before a second Enter. gotowe is called once, with false at the
        // first failing step.
        Sterowanie.input(JSONObject().put("t", "text").put("text", t)) { ok ->
            if (!ok) { gotowe(false); return@input }
            glowny.postDelayed({
                Sterowanie.keys(listOf("enter")) { e1 ->
                    if (e1 && enter2) {
                        glowny.postDelayed({
                            Sterowanie.keys(listOf("enter")) { e2 -> gotowe(e2) }
                        }, 600L)
                    } else gotowe(e1)
                }
            }, if (enter2) 400L else 300L)
        }
    }

    /** Wynosi okno Claude'a na wierzch. */
    fun naWierzch() {
        // Any non-Ok result shows the same generic failure message.
        Pilot.wyslij("/api/focus-claude", JSONObject(), true) { w ->
            val ok = w is Wynik.Ok
            Sterowanie.pokaz(if (ok) tr("Claude na wierzchu", "Claude brought to front")
                             else tr("Nie udało się", "Couldn't do that"), zly = !ok)
        }
    }

    /** Restart Claude'a na komputerze. */
    fun restart() {
        Pilot.wyslij("/api/restart-claude", JSONObject(), true) { w ->
            val komunikat: String
            val zly: Boolean
            // Ok is tested first, then the specific codes, and anything else falls to the generic
            // failure.
            when {
                w is Wynik.Ok -> { komunikat = tr("Restartuję Claude'a (ok. 4 s)", "Restarting Claude (about 4 s)"); zly = false }
                w is Wynik.Blad && w.kod == 429 -> { komunikat = tr("Za szybko, poczekaj pół minuty", "Too fast, wait half a minute"); zly = true }
                w is Wynik.Blad && w.kod == 404 -> { komunikat = tr("Claude nie działa na komputerze", "Claude isn't running on the computer"); zly = true }
                else -> { komunikat = tr("Nie udało się", "Couldn't do that"); zly = true }
            }
            Sterowanie.pokaz(komunikat, zly, ms = 3500L)
        }
    }

    /** Uruchamia widżet limitów; odpowiedź {"stan":"zamkniety"} znaczy, że go zamknięto. */
    fun widzet() {
        Pilot.wyslij("/api/limity/widzet", JSONObject(), true) { w ->
            val komunikat = when {
                // This check must come before the plain Ok branch, or a closed widget would be
                // reported as started.
                w is Wynik.Ok && w.json?.optString("stan") == "zamkniety" ->
                    tr("Widżet limitów zamknięty", "Limits widget closed")
                w is Wynik.Ok -> tr("Widżet limitów uruchomiony", "Limits widget started")
                w is Wynik.Blad && w.kod == 429 -> tr("Za szybko, poczekaj chwilę", "Too fast, wait a moment")
                w is Wynik.Blad && w.kod == 404 -> tr("Widżetu nie ma (albo pilot bez nowej wersji, zrestartuj go)",
                    "The widget isn't there (or BoberRemote lacks the new version, restart it)")
                else -> tr("Nie udało się", "Couldn't do that")
            }
            Sterowanie.pokaz(komunikat, zly = !(w is Wynik.Ok), ms = 3000L)
        }
    }

    // --------- notatki (GET /api/wiedza) ---------

    class Notatka(val name: String, val title: String)

    /**
     * The index note, when present, comes first and is followed by at most 300 notes.
     */
    val notatki = mutableStateListOf<Notatka>()
    var notatkiInfo by mutableStateOf("")

    fun notatkiPobierz() {
        /**
         * Set before the request so progress is visible. Every result clears the list, including a
         * failure.
         */
        notatkiInfo = tr("Pobieram…", "Downloading…")
        Pilot.obok("GET", "/api/wiedza", null) { w ->
            notatki.clear()
            if (w !is Wynik.Ok) { notatkiInfo = tr("Nie udało się pobrać notatek", "Couldn't download the notes"); return@obok }
            val j = w.json
            // spis notatek jako pierwszy
            (j?.optJSONObject("spis")?.opt("name") as? String)?.let {
                notatki.add(Notatka(it, tr("Spis notatek", "Notes index"))) }
            val arr = j?.optJSONArray("notatki") ?: JSONArray()
            for (i in 0 until arr.length().coerceAtMost(300)) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries without a string name are skipped. The title falls back to the name, and
                // both are cut to 120 characters.
                val name = o.opt("name") as? String ?: continue
                val tytul = o.opt("title") as? String ?: name
                notatki.add(Notatka(name.take(120), tytul.take(120)))
            }
            // Reached only on success, so "No notes" means the reply listed nothing usable.
            notatkiInfo = if (notatki.isEmpty()) tr("Brak notatek", "No notes") else ""
        }
    }

    /** Pobiera notatkę; ustawia czytana na tytuł i treść (do 200 000 znaków). */
    fun czytaj(n: Notatka) {
        // URLEncoder turns spaces into "+", so they are rewritten as %20. A literal plus is
        // already encoded as %2B and is unaffected.
        val q = URLEncoder.encode(n.name, "UTF-8").replace("+", "%20")
        Pilot.obok("GET", "/api/wiedza/plik?name=$q", null) { w ->
            if (w is Wynik.Ok) czytana = n.title to w.tresc.take(200_000)
            else Sterowanie.pokaz(tr("Nie udało się otworzyć notatki", "Couldn't open the note"), zly = true)
        }
    }

    /**
     * Null means no note is open. A failed load leaves the previous value unchanged.
     */
    var czytana by mutableStateOf<Pair<String, String>?>(null)
}
