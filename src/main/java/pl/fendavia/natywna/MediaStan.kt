/*
 * Holds the observable state of the Media tab as one shared object and saves its settings to the
 * "media" SharedPreferences file. wczytaj must run first. It loads and checks the stored values
 * and keeps the preferences handle that every setter later writes to, so changes made before it
 * stay only in memory. Keyboard input goes through klawCel, which either edits the local Q buffer
 * or forwards keys to the computer through Sterowanie while keeping an echo string in step. The
 * remaining functions send requests through Pilot and report failures with Sterowanie.pokaz.
 */
package pl.fendavia.natywna

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.Serwis
import pl.fendavia.lacze.Wynik

/**
 * Stan zakładki "Media" z zapisem ustawień w SharedPreferences.
 */
object MediaStan {

    /**
     * The selected tab is "suwaki" or a service id. On load, any value that is not a known service
     * id falls back to "suwaki".
     */
    var karta by mutableStateOf("suwaki")            // "suwaki" | id serwisu
    /**
     * Holds the ids of disabled services. przelacz toggles one id and saves the whole set.
     */
    var wylaczone by mutableStateOf(MediaDane.domyslnieWylaczone())
    var rzedy by mutableStateOf(1)                   // 1 | 2
    var padGora by mutableStateOf(false)             // zapamiętane

    val swieci = mutableStateListOf<String>()

    var serwisyOkno by mutableStateOf(false)

    // ─── Karuzela ──────────────────────────────────────────────────────────
    var zakl by mutableStateOf("karuzela")           // "karuzela" | "wachlarz"
    /**
     * The user's tab order is saved as a comma-joined string. On load, entries other than "suwaki"
     * and known service ids are dropped.
     */
    var kolejnosc by mutableStateOf<List<String>>(emptyList())

    // ─── Q — pisanie do aplikacji ──────────────────────────────────────────
    var otw by mutableStateOf(false)
    /**
     * True while keys go straight to the computer. A lone Enter sent in that mode, or schowaj,
     * turns it off.
     */
    var pisze by mutableStateOf(false)
    var wejscieWybrane = false
    // Lokalny bufor pola Q; null = klawisze idą prosto na komputer.
    var poleQ by mutableStateOf<String?>(null)
    val leci = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()
    val leciKlik = HashMap<String, Long>()
    // Echo tego, co zostało wpisane na komputerze.
    var zywoQ by mutableStateOf("")
    var uklad by mutableStateOf("kola")

    /**
     * True only while one of the two typing modes is active, the screen is "media" and the
     * keyboard option is "bober".
     */
    fun klawBober() = (pisze || poleQ != null) && Sterowanie.ekran == "media" && Opcje.klawiatura == "bober"

    // Usuwa ostatnie słowo (jak Ctrl+Backspace).
    private fun bezSlowa(q: String): String { val x = q.trimEnd().substringBeforeLast(' ', ""); return if (x.isEmpty()) x else "$x " }

    /**
     * Routes keyboard input by poleQ. With a local buffer, text and edits stay on the phone and
     * Enter calls poleEnter. Without one, everything goes to the computer and zywoQ follows the
     * result.
     */
    val klawCel: KlawCel = object : KlawCel {
        override fun tekst(t: String) {
            val p = poleQ
            // take(200) keeps the first 200 characters, so typing past the limit is dropped. The
            // echo uses takeLast(400) and keeps the newest text instead.
            if (p != null) poleQ = (p + t).take(200)
            else { Sterowanie.tekst(t); zywoQ = (zywoQ + t).takeLast(400) }
        }
        override fun klawisze(k: List<String>) {
            val p = poleQ
            if (p == null) {
                // Only a lone Enter ends typing, and the echo keeps its text. Keys other than the
                // three edits below are sent but leave the echo unchanged.
                Sterowanie.keys(k); if (k == listOf("enter")) pisze = false
                // bezSlowa drops the last word together with trailing spaces: "ala ma kota " gives
                // "ala ma ", and a single word gives an empty string.
                if (k == listOf("backspace")) zywoQ = zywoQ.dropLast(1)
                else if (k == listOf("ctrl","backspace")) zywoQ = bezSlowa(zywoQ)
                else if (k == listOf("ctrl","a")) zywoQ = ""
            } else if (k == listOf("backspace")) poleQ = p.dropLast(1)
            else if (k == listOf("ctrl","backspace")) poleQ = bezSlowa(p)
            else if (k == listOf("enter")) poleEnter?.invoke()
        }
        // Leaves both modes at once and discards the local buffer.
        override fun schowaj() { pisze = false; poleQ = null }
    }

    fun zacznijPisac(czysc: Boolean) {
        // Select-all must come before Backspace, so that Backspace deletes the whole field on the
        // computer instead of one character.
        if (czysc) { Sterowanie.keys(listOf("ctrl","a")); Sterowanie.keys(listOf("backspace")) }
        zywoQ = ""; pisze = true
    }

    // Wywoływane Enterem, gdy pisze się w polu Q.
    var poleEnter: (() -> Unit)? = null

    fun wczytaj(ctx: Context) {
        // Stores the handle so the setters below can save. Until this runs, their prefs?. calls do
        // nothing.
        val p = ctx.getSharedPreferences("media", Context.MODE_PRIVATE).also { prefs = it }
        val zn = MediaDane.SERWISY.map { it.id }.toSet()
        val wyl = p.getStringSet("wylaczone", null)
        // A missing set means the defaults. A stored set is intersected with the current service
        // ids, so removed services disappear.
        wylaczone = wyl?.filter { it in zn }?.toSet() ?: MediaDane.domyslnieWylaczone()
        // Any stored value except 2 becomes 1.
        rzedy = if (p.getInt("rzedy", 1) == 2) 2 else 1
        // This reset happens once. When the v011pad marker is absent, padGora is written as false
        // and the marker is set, so later loads skip it.
        if (!p.getBoolean("v011pad", false)) p.edit().putBoolean("padGora", false).putBoolean("v011pad", true).apply()
        padGora = p.getBoolean("padGora", false)
        val z = p.getString("zakl", "karuzela")!!
        // Unknown stored values fall back to "karuzela", just as uklad below falls back to "kola".
        zakl = if (z in listOf("karuzela", "wachlarz")) z else "karuzela"
        val u = p.getString("uklad", "kola")!!
        uklad = if (u in listOf("kola", "segmenty", "wiersze")) u else "kola"
        // An empty stored string splits into one empty entry, which the filter removes, leaving an
        // empty order.
        kolejnosc = (p.getString("kolejnosc", "") ?: "").split(",").filter { it == "suwaki" || it in zn }
        val k = p.getString("karta", "suwaki")!!
        karta = if (k in zn) k else "suwaki"
        // Also loads MediaUniStan with the same context.
        MediaUniStan.wczytaj(ctx)
    }
    private var prefs: android.content.SharedPreferences? = null

    /**
     * The visible tabs are worked out on each call from the disabled set, whether the profile is
     * "prosty", and the saved order.
     */
    fun zakladki(): List<String> = MediaDane.zakladki(wylaczone, Pilot.profil == "prosty", kolejnosc)

    fun ustawUklad(v: String) { uklad = v; prefs?.edit()?.putString("uklad", v)?.apply() }
    fun ustawZakl(v: String) { zakl = v; prefs?.edit()?.putString("zakl", v)?.apply() }
    /** Zwraca, czy kolejność się zmieniła. */
    fun przesun(id: String, krok: Int, pomin: String? = null): Boolean {
        // Works on the visible list, so after any move the saved order becomes that whole visible
        // list.
        val lacze = zakladki()
        var nowa = MediaDane.przesun(lacze, id, krok)
        // If moving a by 1 in [a,b,c] gives [b,a,c], index 1 minus 1 points at b. With pomin b,
        // the move is then applied again so a steps over it.
        if (pomin != null && nowa != lacze && nowa.getOrNull(nowa.indexOf(id) - krok) == pomin)
            nowa = MediaDane.przesun(nowa, id, krok)
        // The list from before the moves decides the return value, and an unchanged list is not
        // saved.
        if (nowa == lacze) return false
        kolejnosc = nowa
        prefs?.edit()?.putString("kolejnosc", nowa.joinToString(","))?.apply()
        return true
    }

    fun wybierz(id: String) {
        karta = id
        prefs?.edit()?.putString("karta", id)?.apply()
    }

    fun przelacz(id: String) {
        wylaczone = if (id in wylaczone) wylaczone - id else wylaczone + id
        prefs?.edit()?.putStringSet("wylaczone", wylaczone)?.apply()
    }

    fun ustawRzedy(n: Int) { rzedy = n; prefs?.edit()?.putInt("rzedy", n)?.apply() }
    fun zamienPad() { padGora = !padGora; prefs?.edit()?.putBoolean("padGora", padGora)?.apply() }

    // ─── Czynności ─────────────────────────────────────────────────────────

    private var pelnyOd = 0L
    // Nie częściej niż co 2,1 s.
    fun spotifyPelny() {
        // uptimeMillis is monotonic, so clock changes cannot skip the 2100 ms gap. The timestamp
        // is set before the request, so failed calls count too.
        if (android.os.SystemClock.uptimeMillis() - pelnyOd < 2100) return
        pelnyOd = android.os.SystemClock.uptimeMillis()
        Pilot.wyslij("/api/spotify-pelny", org.json.JSONObject()) { w ->
            val ok = w is Wynik.Ok
            val o = (w as? Wynik.Ok)?.json
            // optBoolean defaults to true, so only an explicit ok false means Spotify is closed.
            // An Ok without JSON shows nothing.
            if (o != null && !o.optBoolean("ok", true)) Sterowanie.pokaz(tr("Spotify nie jest otwarte na komputerze", "Spotify isn't open on the computer"), true)
            else if (!ok) {
                // A 429 status gets its own message. Every other failure shows the generic one.
                if (w is Wynik.Blad && w.kod == 429) Sterowanie.pokaz(tr("Za szybko, poczekaj chwilę", "Too fast, wait a moment"), true)
                else Sterowanie.pokaz(tr("Nie udało się", "Didn't work"), true)
            }
        }
    }

    /**
     * The "media" pseudo-service resolves to the service shown on the computer's card. When none
     * resolves, wynik gets false and no request is sent.
     */
    fun otworz(s0: Serwis, q: String = "", wynik: ((Boolean) -> Unit)? = null) {
        // "media": serwis, który pokazuje karta komputera.
        val s = if (s0.id == "media") MediaUniStan.serwisKarty()?.let { MediaDane.serwis(it) }
                ?: run { wynik?.invoke(false); return } else s0
        val b = org.json.JSONObject().put("what", s.id)
        // The query is sent only to services with a non-null szukaj, and it is cut to 200
        // characters.
        if (q.isNotEmpty() && s.szukaj != null) b.put("q", q.take(200))
        Pilot.obok("POST", "/api/open", b, 25000L) { w ->
            val ok = w is Wynik.Ok
            if (w is Wynik.Ok) {
                // fallback: pokaż informację przysłaną przez komputer
                val info = ((w.json?.opt("info")) as? String ?: "").take(200)
                // Only a fallback answer with non-empty info shows a message, for 4000 ms, and
                // wynik still receives true.
                if (w.json?.optBoolean("fallback") == true && info.isNotEmpty())
                    Sterowanie.pokaz(info, false, 4000L)
            } else Sterowanie.pokaz(tr("Nie udało się otworzyć ${s.nazwa} na komputerze", "Couldn't open ${s.nazwa} on the computer"), true)
            wynik?.invoke(ok)
        }
    }

    fun lupa(s: Serwis, wynik: (Boolean) -> Unit) {
        // Reports true only for an Ok whose JSON has ok true. A missing body or any error gives
        // false.
        Pilot.obok("POST", "/api/open/pole", org.json.JSONObject().put("what", s.id), 13000L, true) { w ->
            wynik(if (w is Wynik.Ok) (w.json?.optBoolean("ok") ?: false) else false)
        }
    }

    /** Przełącza wyciszenie na komputerze. */
    fun wycisz() {
        // The target state is the opposite of the local flag, which changes only after the
        // computer confirms. Any error is shown as a missing audio device.
        val na = !Pilot.wyciszony
        Pilot.obok("POST", "/api/mute", org.json.JSONObject().put("muted", na)) { w ->
            if (w is Wynik.Ok) Pilot.wyciszony = na
            else Sterowanie.pokaz(tr("Brak urządzenia audio", "No audio device"), true)
        }
    }

    /**
     * Spotify przez API komputera; gdy go brak (404), zwykłe klawisze mediów.
     */
    fun spotify(co: String, zrodlo: String) {
        Pilot.wyslij("/api/spotify", org.json.JSONObject().put("co", co)) { w ->
            if (w is Wynik.Ok) return@wyslij
            // A 404 falls back to media keys. "przod" and "tyl" send Shift with an arrow, "nast"
            // and "poprz" send next and previous, and any other command sends playpause.
            if (w is Wynik.Blad && w.kod == 404) {
                val keys = when (co) {
                    "przod" -> listOf("shift", "right")
                    "tyl" -> listOf("shift", "left")
                    "nast" -> listOf("next")
                    "poprz" -> listOf("prev")
                    else -> listOf("playpause")
                }
                Sterowanie.keys(keys, zrodlo)
                return@wyslij
            }
            // Any other error, including statuses other than 404, shows the generic message.
            Sterowanie.pokaz(tr("Nie udało się", "Didn't work"), true)
        }
    }
}
