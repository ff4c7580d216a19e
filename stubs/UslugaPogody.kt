/*
 * Stand-in for the weather service that PogodaStan asks (geocoding GET /v1/search?name=…, forecast
 * GET /v1/forecast?latitude=…&longitude=…), on loopback. It knows a few cities by name and their
 * coordinates; any other name gets an answer with no results, as the service answers a name it
 * can't find. The forecast is worked out from the coordinates asked for (warmer towards the
 * equator, windier towards the poles), so a city's weather follows what the app sent. It records
 * every request in [wpisy]. The app names the service's https hosts itself; a test maps them here
 * through [mapujHosty].
 */
package pl.fendavia.stubs

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** Zastępcza usługa pogody: geokodowanie i prognoza na pętli zwrotnej. */
class UslugaPogody : Dispatcher() {
    /** Ścieżki z zapytaniem, po kolei. */
    val wpisy = CopyOnWriteArrayList<String>()
    private val serwer = MockWebServer()
    private val miasta = mapOf("kraków" to (50.06 to 19.94), "gdańsk" to (54.35 to 18.65), "nowy sącz" to (49.62 to 20.69))

    fun start(): UslugaPogody { serwer.dispatcher = this; serwer.start(java.net.InetAddress.getByName("127.0.0.1"), 0); biezaca = this; return this }
    fun stop() { biezaca = null; serwer.shutdown() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl ?: return MockResponse().setResponseCode(400)
        wpisy += "${u.encodedPath}?${u.encodedQuery}"
        println("[pogoda] ${request.method} ${u.encodedPath}?${u.query}")
        val json = when (u.encodedPath) {
            "/v1/search" -> {
                val m = miasta[u.queryParameter("name")?.lowercase(Locale.ROOT)]
                if (m == null) JSONObject().put("generationtime_ms", 0.1)
                else JSONObject().put("results", JSONArray().put(JSONObject()
                    .put("name", u.queryParameter("name")).put("latitude", m.first).put("longitude", m.second)))
            }
            "/v1/forecast" -> {
                val lat = u.queryParameter("latitude")?.toDoubleOrNull() ?: return MockResponse().setResponseCode(400)
                // Ciepło maleje z szerokością; wiatr rośnie.
                val temp = ((30 - abs(lat) * 0.35) * 10).roundToInt() / 10.0
                JSONObject()
                    .put("current", JSONObject().put("temperature_2m", temp).put("weather_code", if (abs(lat) > 52) 61 else 3)
                        .put("wind_speed_10m", (abs(lat) / 4 * 10).roundToInt() / 10.0))
                    .put("daily", JSONObject().put("temperature_2m_max", JSONArray().put(temp + 3))
                        .put("temperature_2m_min", JSONArray().put(temp - 4)))
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
    }

    companion object {
        @Volatile private var biezaca: UslugaPogody? = null
        private var zmapowane = false

        /**
         * Raz na JVM: adresy https obu hostów usługi idą zwykłym http do zastępczej usługi, która
         * właśnie działa (inne hosty https nie są tu obsługiwane).
         */
        @Synchronized fun mapujHosty() {
            if (zmapowane) return
            zmapowane = true
            URL.setURLStreamHandlerFactory { protokol ->
                if (protokol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val s = biezaca ?: throw java.io.IOException("brak zastępczej usługi pogody")
                        if (u.host != "geocoding-api.open-meteo.com" && u.host != "api.open-meteo.com") throw java.io.IOException("host ${u.host}")
                        return URL("http", "127.0.0.1", s.serwer.port, u.file).openConnection()
                    }
                }
            }
        }
    }
}
