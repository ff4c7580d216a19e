/*
 * Validates pairing data read from a QR code, typed in by hand or taken from a network
 * announcement, then sends JSON POST requests over plain HTTP to a fixed port on the LAN. Every
 * address passes TvDane.ipOk and every path must be in TRASY before anything is sent. post turns
 * each outcome into a Wynik without throwing. paruj builds on post and keeps the returned session
 * key only when it has the required shape.
 */
package pl.fendavia.lacze

import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Warstwa sieciowa do Mi Boxa (SAM): zapytania POST po LAN-ie na stały port i parsowanie danych parowania.
 */
class MiBoxSam(private val klient: OkHttpClient = KLIENT) {

    /** Dane parowania: ip + 6-cyfrowy kod z QR albo wpisany ręcznie. */
    data class Kod(val ip: String, val kod: String)

    /** Mi Box odczytany z ogłoszenia: ip, oczyszczona nazwa i wersja (albo pusta). */
    data class Znaleziony(val ip: String, val nazwa: String, val wersja: String)

    companion object {
        /**
         * The QR pattern, the announcement port check and every request URL all use this value, so
         * they must agree.
         */
        const val PORT = 8767

        private val JSON = "application/json".toMediaType()
        /**
         * Only lowercase hex passes, so an uppercase key is rejected.
         */
        private val KLUCZ = Regex("^[0-9a-f]{64}$")  // 64 cyfry szesnastkowe

        /** Dozwolone trasy — żadna inna ścieżka nie idzie do sieci. */
        val TRASY = setOf(
            "/api/kod", "/api/stan", "/api/adb/polacz",
            "/api/klawisz", "/api/tekst", "/api/apka", "/api/zapomnij", "/api/mysz", "/api/obraz", "/api/paruj"
        )

        // Klient bez proxy, bez przekierowań i cache, tylko cleartext, krótkie limity czasu.
        private val KLIENT: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .proxy(Proxy.NO_PROXY)
            .connectionSpecs(listOf(ConnectionSpec.CLEARTEXT))
            .connectionPool(ConnectionPool(2, 25, TimeUnit.SECONDS))
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(11, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .cache(null)
            .build()

        private val WERSJA = Regex("^[0-9]{1,3}(\\.[0-9]{1,3}){0,2}$")

        /** `http://<ip>:8767/#kod=<6 cyfr>` — treść kodu QR. */
        fun kodZQr(tresc: String): Kod? {
            val m = Regex("^http://([0-9.]{7,15}):$PORT/#kod=([0-9]{6})$").matchEntire(tresc.trim())
                ?: return null
            val ip = m.groupValues[1]
            if (!TvDane.ipOk(ip)) return null
            return Kod(ip, m.groupValues[2])
        }

        /**
         * Ręczne parowanie. Białe znaki w `kod` są pomijane, ale po ich usunięciu musi zostać dokładnie
         * sześć cyfr — inaczej null.
         */
        fun kodZWpisu(ip: String, kod: String): Kod? {
            // For example, " 123 456 " becomes "123456", while "12345" or "12a456" return null.
            val c = kod.filterNot { it.isWhitespace() }
            val i = ip.trim()
            if (!TvDane.ipOk(i) || !Regex("^[0-9]{6}$").matches(c)) return null
            return Kod(i, c)
        }

        /** Klucz sesji musi mieć dokładnie 64 cyfry szesnastkowe. */
        fun kluczOk(k: String?): Boolean = k != null && KLUCZ.matches(k)

        /**
         * Z surowego ogłoszenia: adres `"ip:port"` (port musi być [PORT]), nazwa ograniczona do liter, cyfr,
         * spacji, `-` i `_` (najwyżej 40 znaków), wersja tylko w postaci kropkowo-cyfrowej. Null, gdy adres
         * się nie zgadza.
         */
        fun zOgloszenia(adres: String, nazwa: String, wersja: String?): Znaleziony? {
            // The port is compared as text with "8767", so a padded form such as "08767" is
            // rejected.
            val m = Regex("^([0-9.]{7,15}):([0-9]{1,5})$").matchEntire(adres.trim()) ?: return null
            if (m.groupValues[2] != PORT.toString()) return null
            val ip = m.groupValues[1]
            if (!TvDane.ipOk(ip)) return null
            // tylko litery/cyfry/spacja/-/_, najwyżej 40 znaków
            val nazwaZ = nazwa.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == ' ' || it == '-' || it == '_' }
                .take(40).trim().ifEmpty { "Mi Box" }
            // przepuszczamy tylko ciąg kropkowo-cyfrowy
            val wersjaZ = wersja?.trim()?.takeIf { WERSJA.matches(it) } ?: ""
            return Znaleziony(ip, nazwaZ, wersjaZ)
        }
    }

    /**
     * `POST http://<ip>:8767<sciezka>` z ciałem JSON. Zwraca [Wynik]: odpowiedź, błąd z polem `detail`
     * albo brak sieci. Nie rzuca wyjątków.
     */
    fun post(ip: String, sciezka: String, cialo: JSONObject, klucz: String?): Wynik {
        // A code of 0 marks this local refusal and keeps it apart from real HTTP statuses.
        if (!TvDane.ipOk(ip) || sciezka !in TRASY) {
            // zły adres albo trasa spoza listy — nic nie idzie do sieci
            return Wynik.Blad(0, "Zły adres Mi Boxa")
        }
        val req = Request.Builder()
            .url("http://$ip:$PORT$sciezka")
            .post(cialo.toString().toRequestBody(JSON))
        // Pairing passes null, because the key only exists after pairing succeeds.
        if (klucz != null) req.header("X-Klucz", klucz)
        val resp = try {
            // Connection failures and timeouts (3 s connect, 11 s read) all become BrakSieci.
            klient.newCall(req.build()).execute()
        } catch (e: Exception) {
            return Wynik.BrakSieci
        }
        return try {
            resp.use {
                // The whole body is read first and then cut to 8000 characters.
                val tekst = it.body?.string()?.take(8000) ?: ""
                if (it.isSuccessful) {
                    Wynik.Ok(it.code, tekst)
                } else {
                    val detail = try {
                        // A JSON body without "detail" gives an empty string, and a long detail is
                        // cut to 200 characters.
                        JSONObject(tekst).optString("detail", "").take(200)
                    } catch (e: Exception) {
                        ""  // niejson — brak detalu
                    }
                    Wynik.Blad(it.code, detail)
                }
            }
        } catch (e: Exception) {
            // A failure while reading the body, such as a read timeout, is also reported as no
            // network.
            Wynik.BrakSieci
        }
    }

    /**
     * `POST /api/kod` — wysyła kod parowania. Klucz z odpowiedzi jest zwracany tylko, gdy ma kształt
     * 64 cyfr hex; wynik zapytania idzie zawsze obok.
     */
    fun paruj(k: Kod): Pair<String?, Wynik> {
        val wynik = post(k.ip, "/api/kod", JSONObject().put("kod", k.kod), null)
        // Only Ok results are checked. A missing field gives "", which kluczOk rejects like null.
        val klucz = (wynik as? Wynik.Ok)?.json?.optString("klucz", "")
        // The Wynik is always returned, so a caller can tell a 2xx answer with a bad key apart
        // from an error.
        return (if (kluczOk(klucz)) klucz else null) to wynik
    }
}
