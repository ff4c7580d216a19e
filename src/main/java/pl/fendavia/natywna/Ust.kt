/*
 * Holds the observable state of the settings section and sends its requests: computer power
 * actions, a pilot restart, and reading or changing the tunnel device list. Each request's
 * callback turns the Wynik into state changes and a message through Sterowanie.pokaz. The UI reads
 * the shared fields: wylaczDo is set when a shutdown succeeds and cleared when it is cancelled.
 * tunelPytaj rebuilds urzadzenia, and zapomnij calls it again after a successful removal.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

// Stan sekcji ustawien: otwarta sekcja, komputer i tunel.
object Ust {
    var otwarta by mutableStateOf("")
    // Do kiedy (ms uptime) trwa wylaczanie komputera; 0 po anulowaniu.
    var wylaczDo by mutableStateOf(0L)
    // Uzbrojone anulowanie wylaczania: drugi stuk je wykonuje.
    var wylaczAnulujNext by mutableStateOf(false)
    // Adres komputera spoza domu zapisany w laczu; pusty bez parowania spoza domu.
    val tunelAdres: String get() = Pilot.adresTunelu()

    // Nazwy robimy z "take()" zanim je wypuscimy.
    class Urzadzenie(val id: String, val nazwa: String, val data: String)
    /**
     * Filled only by tunelPytaj. It holds at most 8 entries, each with an id of exactly 8
     * lowercase hex characters.
     */
    val urzadzenia = mutableStateListOf<Urzadzenie>()
    /**
     * Null before the first query and after a failed one. False when a successful reply has no
     * JSON body or no flag.
     */
    var tunelWlaczony by mutableStateOf<Boolean?>(null)

    // Id tego urzadzenia z odpowiedzi /api/tunel, skrocone do 8 znakow.
    var toUrzadzenie by mutableStateOf("")

    // Ustawiana przy przejsciu do sekcji "przyciski", zeby pokazac kolejnosc.
    var doKolejnosci by mutableStateOf(false)

    /**
     * Sets the flag, the section and the screen together. Nothing in this object clears
     * doKolejnosci again.
     */
    fun pokazKolejnosc() {
        doKolejnosci = true
        otwarta = "przyciski"
        Sterowanie.ekran = "wiecej"
    }

    // --- komputer ---

    fun komputer(akcja: String, wynik: ((Boolean) -> Unit)? = null) {
        val cialo = JSONObject().put("akcja", akcja)
        Pilot.wyslij("/api/komputer", cialo) { w ->
            wynik?.invoke(w is Wynik.Ok)
            when {
                w is Wynik.Ok && akcja == "wylacz" -> {
                    // The deadline is 30 s from now on the uptime clock, so 100_000 becomes
                    // 130_000.
                    wylaczDo = SystemClock.uptimeMillis() + 30_000L
                }
                w is Wynik.Ok && akcja == "anuluj" -> {
                    wylaczDo = 0L
                    Sterowanie.pokaz(tr("Wyłączanie anulowane", "Shutdown cancelled"))
                }
                // Any other successful action that is not zablokuj shows the sleep message.
                w is Wynik.Ok -> Sterowanie.pokaz(
                    if (akcja == "zablokuj") tr("Komputer zablokowany", "Computer locked")
                    else tr("Usypiam komputer", "Putting the computer to sleep"))
                // On 429 the server's opis is shown if it is non-empty, otherwise the fallback
                // text.
                w is Wynik.Blad && w.kod == 429 -> Sterowanie.pokaz(
                    w.opis.ifEmpty { tr("Za szybko, poczekaj", "Too fast, wait") }, zly = true)
                else -> Sterowanie.pokaz(tr("Nie udało się", "Couldn't do that"), zly = true)
            }
        }
    }

    // --- restart ---

    // Serwer pilota restartuje sie i wraca po ok. 10 s.
    fun restartPilota() {
        Pilot.wyslij("/api/restart", JSONObject()) { w ->
            when {
                w is Wynik.Ok -> Sterowanie.pokaz(
                    tr("Wraca za ok. 10 s", "Back in about 10 s"), ms = 5000L)
                w is Wynik.Blad && w.kod == 429 -> Sterowanie.pokaz(
                    tr("Za szybko, poczekaj", "Too fast, wait"), zly = true)
                w is Wynik.Blad && w.kod == 501 -> Sterowanie.pokaz(
                    tr("Ten komputer tego nie umie", "This computer can't do that"), zly = true)
                else -> Sterowanie.pokaz(tr("Nie udało się", "Couldn't do that"), zly = true)
            }
        }
    }

    // --- tunel ---

    fun tunelPytaj() {
        Pilot.obok("GET", "/api/tunel", null) { w ->
            if (w !is Wynik.Ok) { tunelWlaczony = null; return@obok }
            val j = w.json
            tunelWlaczony = j?.optBoolean("wlaczony") ?: false
            toUrzadzenie = (j?.opt("to_urzadzenie") as? String ?: "").take(8)
            // The list is cleared before refilling, so each successful reply replaces it
            // completely.
            urzadzenia.clear()
            val arr = j?.optJSONArray("urzadzenia")
            // Only the first 8 array elements are examined, and skipped ones still count. With 10
            // elements and one bad id, 7 are added.
            if (arr != null) for (i in 0 until minOf(arr.length(), 8)) {
                val u = arr.optJSONObject(i) ?: continue
                val id = u.opt("id") as? String ?: continue
                if (!id.matches(Regex("^[0-9a-f]{8}$"))) continue
                // Names are cut to 40 characters, with a default when nazwa is missing or not a
                // string. Dates are cut to 20 characters.
                urzadzenia.add(Urzadzenie(
                    id,
                    (u.opt("nazwa") as? String ?: tr("urządzenie", "device")).take(40),
                    (u.opt("data") as? String ?: "").take(20)))
            }
        }
    }

    /**
     * Every kind of failure shows the same "only from home" message, whatever the cause.
     */
    fun zapomnij(id: String) {
        Pilot.obok("POST", "/api/tunel/zapomnij",
                   JSONObject().put("id", id)) { w ->
            if (w is Wynik.Ok) tunelPytaj()
            else Sterowanie.pokaz(tr("Tylko z domu", "Only from home"), zly = true)
        }
    }

}
