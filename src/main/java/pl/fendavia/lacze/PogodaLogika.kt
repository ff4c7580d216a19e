/*
 * Builds Open-Meteo request addresses and parses their JSON replies without doing any network I/O
 * itself. The output of one step fits the next: adresGeokodowania gives the search address for a
 * city, czytajGeokodowanie turns that reply into latitude and longitude, adresPrognozy takes those
 * coordinates, and czytajPrognoze turns the forecast reply into a Pogoda, with opisIIkona
 * supplying its text and icon. The readers return null instead of throwing on malformed,
 * incomplete or out-of-range input. The object holds no mutable state.
 */
package pl.fendavia.lacze

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logika pogody bez sieci: adresy zapytan do Open-Meteo, parsowanie odpowiedzi
 * i odrzucanie smieci.
 */
object PogodaLogika {

    /**
     * Used twice: it rejects over-long queries in adresGeokodowania and truncates the city name
     * stored in Pogoda.
     */
    const val MAX_NAZWA = 60 // max dlugosc nazwy miasta

    private const val GEO = "https://geocoding-api.open-meteo.com/v1/search"
    private const val PROGNOZA = "https://api.open-meteo.com/v1/forecast"

    /** Dozwolone nazwy ikon. */
    val IKONY = listOf("slonce", "chmura", "deszcz", "snieg", "burza", "mgla")

    /** Adres geokodowania miasta: nazwa zakodowana URL (spacje jako %20).
     * Null dla pustej, za dlugiej lub zawierajacej znaki sterujace nazwy. */
    fun adresGeokodowania(miasto: String): String? {
        val m = miasto.trim()
        // The length and character checks run after trimming, so "  Kraków  " counts as 6
        // characters. Characters below space (control characters) and DEL make the name invalid.
        if (m.isEmpty() || m.length > MAX_NAZWA || m.any { it < ' ' || it == '\u007F' }) return null
        // URLEncoder uses form encoding, which turns spaces into "+". A literal plus has already
        // become %2B, so only spaces are rewritten; "Nowy Sącz" becomes "Nowy%20S%C4%85cz".
        // count=1 matches czytajGeokodowanie, which reads only the first result.
        return "$GEO?name=${URLEncoder.encode(m, "UTF-8").replace("+", "%20")}&count=1&language=pl"
    }

    /** Adres prognozy dla wspolrzednych: obecna pogoda plus jeden dzien. */
    fun adresPrognozy(lat: Double, lon: Double): String =
        "$PROGNOZA?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,weather_code,wind_speed_10m" +
            "&daily=temperature_2m_max,temperature_2m_min&timezone=auto&forecast_days=1"

    /**
     * Only real JSON numbers pass, so a quoted "12" gives null. NaN and infinities are also
     * rejected.
     */
    private fun liczba(o: JSONObject, klucz: String): Double? =
        (o.opt(klucz) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /**
     * Daily values come as arrays with one entry per day, and forecast_days=1 asks for a single
     * day, so index 0 is today.
     */
    private fun pierwsza(o: JSONObject, klucz: String): Double? =
        (o.optJSONArray(klucz)?.opt(0) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /** Wyciecie wspolrzednych z odpowiedzi geokodowania i odrzucenie smieci. */
    fun czytajGeokodowanie(json: String): Pair<Double, Double>? = try {
        // A reply without "results" (no city matched) or with a non-object first entry gives null
        // through the safe-call chain, not an exception.
        val r = JSONObject(json).optJSONArray("results")?.opt(0) as? JSONObject
        val lat = r?.let { liczba(it, "latitude") }
        val lon = r?.let { liczba(it, "longitude") }
        // Both values must be present and inside valid latitude and longitude ranges. Otherwise
        // the pair is discarded.
        if (lat != null && lon != null &&
            lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
    } catch (e: Exception) { null }

    /** Wyciecie obecnej pogody i max/min dnia z odpowiedzi prognozy; null dla smieci. */
    fun czytajPrognoze(json: String, miasto: String): Pogoda? = try {
        // The JSONObject constructor throws on text that is not JSON, and the surrounding catch
        // turns that into null.
        val r = JSONObject(json)
        val cur = r.optJSONObject("current")
        val daily = r.optJSONObject("daily")
        val temp = cur?.let { liczba(it, "temperature_2m") }
        val wiatr = cur?.let { liczba(it, "wind_speed_10m") }
        // `weather_code` musi byc liczba calkowita
        val kod = cur?.let { liczba(it, "weather_code") }
        val max = daily?.let { pierwsza(it, "temperature_2m_max") }
        val min = daily?.let { pierwsza(it, "temperature_2m_min") }
        // A blank city name makes the whole result null, even if the weather data is complete.
        val city = miasto.trim().takeIf { it.isNotEmpty() }
        // Math.rint leaves whole numbers unchanged, so 3.0 passes and 3.5 is rejected before the
        // toInt conversion.
        if (temp == null || wiatr == null || kod == null || kod != Math.rint(kod) ||
            max == null || min == null || city == null) {
            null
        } else {
            val k = kod.toInt()
            val (opis, ikona) = opisIIkona(k)
            // min comes before max here, matching the Pogoda constructor order. The name is cut to
            // MAX_NAZWA characters.
            Pogoda(city.take(MAX_NAZWA), temp, min, max, wiatr, k, opis, ikona)
        }
    } catch (e: Exception) { null }

    /** Kod pogody WMO na opis po polsku i nazwe ikony. */
    fun opisIIkona(kod: Int): Pair<String, String> = when (kod) {
        // Codes not listed fall to the else branch. Every icon returned is one of IKONY.
        0 -> "Bezchmurnie" to "slonce"
        1 -> "Prawie bezchmurnie" to "slonce"
        2 -> "Częściowe zachmurzenie" to "chmura"
        3 -> "Pochmurno" to "chmura"
        45 -> "Mgła" to "mgla"
        48 -> "Mgła osadzająca szron" to "mgla"
        51 -> "Lekka mżawka" to "deszcz"
        53 -> "Mżawka" to "deszcz"
        55 -> "Gęsta mżawka" to "deszcz"
        56, 57 -> "Marznąca mżawka" to "deszcz"
        61 -> "Lekki deszcz" to "deszcz"
        63 -> "Deszcz" to "deszcz"
        65 -> "Silny deszcz" to "deszcz"
        66, 67 -> "Marznący deszcz" to "deszcz"
        71 -> "Lekki śnieg" to "snieg"
        73 -> "Śnieg" to "snieg"
        75 -> "Silny śnieg" to "snieg"
        77 -> "Ziarna śnieżne" to "snieg"
        80 -> "Przelotny deszcz" to "deszcz"
        81 -> "Przelotne opady deszczu" to "deszcz"
        82 -> "Gwałtowne opady deszczu" to "deszcz"
        85, 86 -> "Przelotny śnieg" to "snieg"
        95 -> "Burza" to "burza"
        96, 99 -> "Burza z gradem" to "burza"
        else -> "Pogoda nieznana" to "chmura"
    }
}
