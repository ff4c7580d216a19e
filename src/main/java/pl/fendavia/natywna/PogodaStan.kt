/*
 * Keeps the latest weather, an error message and a loading flag as Compose state, and start
 * restores the last saved result from SharedPreferences. odswiez uses the city and timestamps to
 * decide whether a fetch is due. It then runs geocoding and forecast requests on a background
 * thread under one shared deadline, reusing cached coordinates while the city is unchanged.
 * Results are posted back to the main looper, where state is updated and saved as JSON. Every
 * download goes through pobierz, which admits only HTTPS to the listed hosts and caps time and
 * size.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import pl.fendavia.lacze.Pogoda
import pl.fendavia.lacze.PogodaLogika

/** Stan pogody: ostatnie dane, komunikat błędu i ładowanie w tle. */
object PogodaStan {

    /** Jedyne hosty, z którymi wolno się łączyć. */
    private val HOSTY = setOf("geocoding-api.open-meteo.com", "api.open-meteo.com")
    private const val LIMIT_MS = 8_000L
    private const val MAX_BAJTOW = 100_000
    private const val AUTO_MS = 10 * 60 * 1000L
    /**
     * This is the minimum gap between attempts for the same city, even when the refresh is forced.
     */
    private const val STUKNIECIE_MS = 30_000L

    var dane by mutableStateOf<Pogoda?>(null); private set
    var komunikat by mutableStateOf(""); private set
    var laduje by mutableStateOf(false); private set

    /** Ostatnie udane zapytanie oraz ostatnia próba i jej miasto (ograniczenie częstości). */
    private var dla = ""
    private var czasDanych = 0L
    private var maWspolrzedne = false
    private var szer = 0.0
    private var dlug = 0.0
    private var ostatniaProba = 0L
    private var probaMiasto = ""
    /**
     * Posts background results to the main thread, where the Compose state is written.
     */
    private val glowny = Handler(Looper.getMainLooper())
    /**
     * Stays null until start runs, and until then zapisz silently skips saving.
     */
    private var prefs: SharedPreferences? = null

    /** Wczytuje ostatnie zapisane dane pogody. */
    fun start(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("pogoda", Context.MODE_PRIVATE)
        prefs = p
        try {
            p.getString("dane", null)?.let { raw ->
                with(JSONObject(raw)) {
                    // Unknown saved icon names fall back to chmura.
                    val ikona = getString("ikona").let { if (it in PogodaLogika.IKONY) it else "chmura" }
                    val miasto = getString("miasto").take(PogodaLogika.MAX_NAZWA)
                    val opis = getString("opis").take(60)
                    dane = Pogoda(miasto, getDouble("temp"), getDouble("min"), getDouble("max"),
                        getDouble("wiatr"), getInt("kod"), opis, ikona)
                    dla = getString("dla")
                    // A missing czas reads as 0, so the restored data is already older than
                    // AUTO_MS and refreshes on the first call.
                    czasDanych = optLong("czas", 0)
                    if (has("szer") && has("dlug")) {
                        szer = getDouble("szer"); dlug = getDouble("dlug")
                        maWspolrzedne = true
                    }
                }
            }
        } catch (_: Exception) { dane = null; dla = ""; czasDanych = 0; maWspolrzedne = false }
    }

    /** Odświeża pogodę w tle — bez blokowania wątku UI. */
    fun odswiez(wymus: Boolean) {
        // Only one fetch thread runs at a time, and calls made during loading are dropped.
        if (laduje) return
        val teraz = System.currentTimeMillis()
        val miasto = Opcje.miastoPogody.trim()
        val juzJest = dane != null && dla.equals(miasto, ignoreCase = true)
        val odOstatniej = teraz - ostatniaProba
        // Te same dane: nie częściej niż co STUKNIECIE_MS, a bez wymuszenia dopiero po AUTO_MS.
        // Inne miasto od razu; to samo miasto po błędzie dopiero po STUKNIECIE_MS.
        if (if (juzJest) odOstatniej < STUKNIECIE_MS ||
                (!wymus && teraz - czasDanych < AUTO_MS)
            else probaMiasto.equals(miasto, ignoreCase = true) && odOstatniej < STUKNIECIE_MS)
            // Example: the data for this city was fetched 5 minutes ago and the last attempt was
            // 40 s ago. A forced call continues because 40 s is at least 30 s, while an unforced
            // one stops here because 5 min is under 10 min.
            return
        // Returning here leaves ostatniaProba untouched, so an invalid name is not throttled.
        if (PogodaLogika.adresGeokodowania(miasto) == null) {   // zła nazwa: bez zapytania do sieci
            komunikat = tr("Zła nazwa miasta", "Invalid city name")
            return
        }
        // These are recorded before the thread starts, so repeated failures for one city are
        // throttled too.
        ostatniaProba = teraz
        probaMiasto = miasto
        laduje = true
        // Współrzędne z poprzedniego zapytania są ważne, dopóki miasto się nie zmieniło.
        val zCache = if (maWspolrzedne && dla.equals(miasto, ignoreCase = true))
            szer to dlug else null
        Thread {
            // Cały łańcuch zapytań ma jeden wspólny termin.
            var wspolrzedne = zCache
            var wynik: Pogoda? = null
            // This stays as the message when a request returns null or throws.
            var blad = tr("Brak sieci", "No network")
            try {
                val koniec = System.currentTimeMillis() + LIMIT_MS
                if (wspolrzedne == null) {
                    val g = PogodaLogika.adresGeokodowania(miasto)?.let { pobierz(it, koniec) }
                    wspolrzedne = g?.let(PogodaLogika::czytajGeokodowanie)
                    // A response that parses to no coordinates means the city was not found,
                    // rather than a network fault.
                    if (g != null && wspolrzedne == null) blad = tr("Nie znaleziono miasta", "City not found")
                }
                wspolrzedne?.let {
                    val p = pobierz(PogodaLogika.adresPrognozy(it.first, it.second), koniec)
                    wynik = p?.let { raw -> PogodaLogika.czytajPrognoze(raw, miasto) }
                    if (p != null && wynik == null) blad = tr("Brak danych pogody", "No weather data")
                }
            } catch (_: Throwable) { }   // błąd: zostaje dotychczasowy komunikat
            val udane = wynik
            val znane = wspolrzedne
            glowny.post {
                laduje = false
                if (udane != null && znane != null) {
                    dane = udane; dla = miasto
                    szer = znane.first; dlug = znane.second; maWspolrzedne = true
                    czasDanych = System.currentTimeMillis(); komunikat = ""
                    zapisz(udane)
                } else {
                    komunikat = blad
                    // Older data is kept only when it belongs to the requested city.
                    if (!dla.equals(miasto, ignoreCase = true)) dane = null
                }
            }
        }.start()
    }

    /**
     * Writes dla and czasDanych as they are at call time, so they must be updated before it is
     * called, as the success branch does.
     */
    private fun zapisz(w: Pogoda) {
        try {
            prefs?.edit()?.putString("dane", JSONObject()
                .put("miasto", w.miasto).put("temp", w.temp).put("min", w.min)
                .put("max", w.max).put("wiatr", w.wiatrKmh).put("kod", w.kod)
                .put("opis", w.opis).put("ikona", w.ikona).put("dla", dla)
                .put("czas", czasDanych).put("szer", szer).put("dlug", dlug).toString())?.apply()
        } catch (_: Exception) { }
    }

    /** null, gdy inny host, nie-https, odpowiedź inna niż 200, czas minął lub za dużo danych. */
    private fun pobierz(adres: String, koniec: Long): String? {
        val url = URL(adres)
        if (url.protocol != "https" || url.host !in HOSTY) return null
        // This is the remaining time in milliseconds until the shared deadline. With under half a
        // second left, the request is not attempted.
        val czasLeft = (koniec - System.currentTimeMillis()).toInt()
        if (czasLeft < 500) return null
        val conn = url.openConnection() as HttpURLConnection
        try {
            // These limits apply to each connect and each read separately, so the loop below also
            // checks the overall deadline.
            conn.connectTimeout = czasLeft; conn.readTimeout = czasLeft
            // Redirects are not followed, so only the host checked above is contacted. A redirect
            // response is not 200 and therefore yields null.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            if (conn.responseCode != 200) return null
            val bufor = ByteArrayOutputStream()
            val porcja = ByteArray(4096)
            conn.inputStream.use { input ->
                var n = input.read(porcja)
                while (n >= 0) {
                    bufor.write(porcja, 0, n)
                    // Checked after each chunk is appended, so reading stops once the total passes
                    // 100,000 bytes or the deadline passes.
                    if (bufor.size() > MAX_BAJTOW || System.currentTimeMillis() > koniec) return null
                    n = input.read(porcja)
                }
            }
            return bufor.toString("UTF-8")
        } finally {
            conn.disconnect()
        }
    }
}
