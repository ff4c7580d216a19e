/*
 * Holds the fixed tables and stateless helpers a remote uses with LG webOS and Android TV sets and
 * with a browser view. The tables cover startable apps with title keywords, and key-name mappings
 * from remote keys to LG pointer buttons and from those buttons to Android TV keys. The validators
 * return null or false for any input outside their accepted shape, rather than throwing. The LG
 * builders produce org.json register and request messages and the newline-delimited pointer
 * messages. No state is kept, so the functions can be called in any order.
 */
package pl.fendavia.lacze

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object TvDane {

    /**
     * Same pointer format as lgRuch, lgGuzik and lgPrzewin below: fields separated by a newline,
     * with an empty line ending the message.
     */
    const val LG_KLIK = "type:click\n\n"

    // id, nazwa, znak, appId na LG, flaga atv
    val APKI = listOf(
        TvApka("netflix", "Netflix", "N", "netflix", true),
        TvApka("youtube", "YouTube", "YT", "youtube.leanback.v4", true),
        TvApka("spotify", "Spotify", "Sp", "spotify-beehive", true),
        TvApka("prime", "Prime", "P", "amazon", true),
        TvApka("disney", "Disney+", "D+", "com.disney.disneyplus-prod", true),
        TvApka("appletv", "Apple TV", "tv", "com.apple.appletv", true),
        TvApka("hbomax", "HBO Max", "Max", "com.hbo.hbomax", true),
        TvApka("applemusic", "Music", "♫", "com.apple.applemusic", false),
    )

    // słowa do rozpoznania apki po tytule na liście apek LG
    val SLOWA: Map<String, List<String>> = mapOf(
        "netflix" to listOf("netflix"),
        "youtube" to listOf("youtube"),
        "spotify" to listOf("spotify"),
        "prime" to listOf("prime video", "prime"),
        "disney" to listOf("disney"),
        "appletv" to listOf("apple tv"),
        "hbomax" to listOf("hbo max", "max", "hbo"),
        "applemusic" to listOf("apple music"),
    )

    // ---- LG ----
    // uprawnienia zgłaszane w manifeście rejestracji LG
    val LG_PRAWA = listOf(
        "LAUNCH", "LAUNCH_WEBAPP", "APP_TO_APP", "CLOSE", "TEST_OPEN", "TEST_PROTECTED",
        "CONTROL_AUDIO", "CONTROL_DISPLAY", "CONTROL_INPUT_JOYSTICK", "CONTROL_INPUT_MEDIA_RECORDING",
        "CONTROL_INPUT_MEDIA_PLAYBACK", "CONTROL_INPUT_TV", "CONTROL_POWER", "READ_APP_STATUS",
        "READ_CURRENT_CHANNEL", "READ_INPUT_DEVICE_LIST", "READ_NETWORK_STATE", "READ_RUNNING_APPS",
        "READ_TV_CHANNEL_LIST", "WRITE_NOTIFICATION_TOAST", "READ_POWER_STATE", "READ_COUNTRY_INFO",
        "CONTROL_MOUSE_AND_KEYBOARD", "CONTROL_INPUT_TEXT", "READ_INSTALLED_APPS", "READ_SETTINGS",
    )
    // nazwy guzików pointera webOS
    val LG_GUZIKI = setOf(
        "ENTER", "BACK", "UP", "DOWN", "LEFT", "RIGHT", "HOME",
        "VOLUMEUP", "VOLUMEDOWN", "MUTE", "PLAY", "PAUSE",
    )
    // klawisze pilota -> guziki LG
    val LG_KLAW = mapOf(
        "enter" to "ENTER", "esc" to "BACK", "up" to "UP", "down" to "DOWN", "left" to "LEFT",
        "right" to "RIGHT", "home" to "HOME", "volup" to "VOLUMEUP", "voldown" to "VOLUMEDOWN",
        "mute" to "MUTE", "playpause" to "PLAY",
    )

    // ---- Android TV ----
    // obsługiwane klawisze Android TV
    val ATV_KLAWISZE = setOf(
        "up", "down", "left", "right", "ok", "back", "home", "menu",
        "volup", "voldown", "mute", "playpause", "del", "enter", "sleep", "wakeup",
    )
    // guziki LG -> klawisze Android TV
    val ATV_Z_LG = mapOf(
        "BACK" to "back", "UP" to "up", "DOWN" to "down", "LEFT" to "left", "RIGHT" to "right",
        "ENTER" to "ok", "HOME" to "home", "VOLUMEUP" to "volup", "VOLUMEDOWN" to "voldown",
        "MUTE" to "mute", "PLAY" to "playpause", "PAUSE" to "playpause",
    )

    // ---- przeglądarka ----
    // kafelki przeglądarki (klucz, etykieta)
    val PRZ_KAFLE = listOf("youtube" to "YouTube", "google" to "Google", "wikipedia" to "Wikipedia", "wiadomosci" to "Wiadomości")

    // id apki z listy LG, której tytuł zawiera słowo z SLOWA, albo null
    fun lgSzukajApki(lista: JSONArray?, apkaId: String): String? {
        // An apkaId with no SLOWA entry yields null before the list is read, so an app added to
        // APKI also needs keywords here to be found.
        val slowa = SLOWA[apkaId] ?: return null
        if (lista == null) return null
        // Each keyword is tried against every app before the next keyword, so the more specific
        // one wins: for "hbomax", a title "HBO Max" matches "hbo max" before any title containing
        // only "max" is considered.
        for (s in slowa) {
            // The keyword must sit between string ends or non-alphanumeric characters, so "max"
            // matches "hbo max" but not "maxdome"; titles are lowercased and keywords are not, so
            // keywords must be lowercase.
            val re = Regex("(^|[^a-z0-9])" + Regex.escape(s) + "($|[^a-z0-9])")
            for (i in 0 until lista.length()) {
                val a = lista.optJSONObject(i) ?: continue
                val t = a.optString("title").lowercase()
                val id = a.optString("id")
                // A matching entry with an empty id is skipped, and a missing title becomes an
                // empty string that matches nothing.
                if (id.isNotEmpty() && re.containsMatchIn(t)) return id
            }
        }
        return null
    }

    // wpis -> adres http(s) albo wyszukiwanie w Google; null, gdy wpis nie daje poprawnego adresu
    fun przUrl(wpis: String): String? {
        var w = wpis.trim()
        if (w.isEmpty()) return null
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(w)) {
            // jakiś obcy schemat -> nie strzelaj w to ("javascript:", "content:" ...)
            if (Regex("^[a-z][a-z0-9+.-]*:(?![0-9])", RegexOption.IGNORE_CASE).containsMatchIn(w)) return null
            val ma_spacje = w.any { it.isWhitespace() }
            if (!ma_spacje && w.contains('.')) w = "https://$w"
            else w = "https://www.google.com/search?q=" + URLEncoder.encode(w.take(500), "UTF-8")
        }
        return if (w.length <= 2000 && Regex("^https?://[^\\s/?#]+[^\\s]*$", RegexOption.IGNORE_CASE).matches(w)) w else null
    }

    // IP tylko prywatny
    fun ipOk(ip: String): Boolean {
        val c = ip.trim().split(".")
        if (c.size != 4) return false
        if (!c.all { it.isNotEmpty() && it.length <= 3 && it.all { ch -> ch.isDigit() } }) return false
        val n = c.map { it.toInt() }
        if (n.any { it > 255 }) return false
        return n[0] == 10
            || (n[0] == 192 && n[1] == 168)
            || (n[0] == 172 && n[1] in 16..31)
    }

    // kod parowania Android TV: 6 znaków hex, wielkimi literami
    fun kodAtv(wpis: String): String? {
        // Trimming and uppercasing come first, so " ab12cf " returns "AB12CF"; anything other than
        // exactly six hex characters gives null.
        val k = wpis.trim().uppercase()
        return if (Regex("^[0-9A-F]{6}$").matches(k)) k else null
    }

    // kod zestawu: 6 cyfr wprost albo z adresu http(s) zakończonego #tv=KOD
    fun kodObrazu(tresc: String): String? {
        val t = tresc.trim()
        if (Regex("^[0-9]{6}$").matches(t)) return t
        return Regex("^https?://[^\\s#]{1,200}#tv=([0-9]{6})(?:&m=(?:lg|atv))?$")
            .matchEntire(t)?.groupValues?.get(1)
    }

    // QR z adresem LG: fendavia://lg?a=IP; zwraca IP, gdy jest prywatny (ipOk)
    fun lgZQr(tresc: String): String? {
        val t = tresc.trim()
        // The regex allows groups like 999, which ipOk then refuses along with public addresses.
        if (t.length > 40) return null
        return Regex("^boberpilot://lg\\?a=([0-9]{1,3}(?:\\.[0-9]{1,3}){3})$")
            .matchEntire(t)?.groupValues?.get(1)?.takeIf { ipOk(it) }
    }

    // wiadomość rejestracji LG; z zapisanym kluczem dołącza client-key
    fun lgRejestracja(klucz: String?): String {
        // A null or empty key is left out, so the payload then holds only the pairing fields and
        // the manifest listing LG_PRAWA.
        return JSONObject()
            .put("type", "register").put("id", "rej")
            .put(
                "payload",
                JSONObject()
                    .put("forcePairing", false).put("pairingType", "PROMPT")
                    .put("manifest", JSONObject().put("manifestVersion", 1).put("permissions", JSONArray(LG_PRAWA)))
                    .also { if (!klucz.isNullOrEmpty()) it.put("client-key", klucz) },
            ).toString()
    }

    // żądanie LG z id + uri + payloadem
    fun lgZadanie(id: String, uri: String, payload: JSONObject?): String {
        // A null payload is sent as an empty object, so every request carries a "payload" field.
        return JSONObject().put("type", "request").put("id", id).put("uri", uri)
            .put("payload", payload ?: JSONObject()).toString()
    }

    // client-key: tylko bezpieczne znaki, 8-200 długości
    fun lgKluczOk(k: String?): Boolean = k != null && Regex("^[A-Za-z0-9_\\-+/=.]{8,200}$").matches(k)

    // gniazdo pointera: wyłącznie ws(s):// i ten sam host co telewizor
    fun lgGniazdoOk(sciezka: String?, ipTv: String): Boolean {
        // The host must be a literal of digits and dots, with an optional port and a path from a
        // limited character set; a null path becomes "" and fails.
        val m = Regex("^(wss?)://([0-9.]+)(:[0-9]{1,5})?(/[A-Za-z0-9/._\\-%?=&]*)?$")
            .matchEntire(sciezka ?: "") ?: return false
        return m.groupValues[2] == ipTv
    }

    // wiadomości pointera webOS
    fun lgRuch(dx: Int, dy: Int): String = "type:move\ndx:$dx\ndy:$dy\ndown:0\n\n"
    /**
     * The button name comes from LG_GUZIKI names, such as the values of LG_KLAW.
     */
    fun lgGuzik(n: String): String = "type:button\nname:$n\n\n"
    /**
     * Scrolling is vertical only: lgPrzewin(-3) gives dx 0 and dy -3, followed by the ending blank
     * line.
     */
    fun lgPrzewin(kroki: Int): String = "type:scroll\ndx:0\ndy:$kroki\n\n"
}
