/*
 * Sends REST calls and opens WebSocket connections over OkHttp clients derived from one shared
 * base builder. Each public method first checks the address against Adresy, and only then hands
 * off to a client. All REST paths go through wyslij, which checks that the path stays on the same
 * origin as the address. It also builds headers and body, runs the call with a per-call time
 * limit, and turns the response into an Odp or null. Transfers stream request or response bytes
 * through cialoPliku and przepisz rather than memory. Plain responses are read by czytaj under a
 * size cap.
 */
package pl.fendavia.lacze

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink

/**
 * Warstwa sieci: zapytania REST do domu, przez tunel i do odbiornika oraz
 * gniazda WebSocket.
 *
 *  - [dom]: zapytania po jawnym HTTP, z własnym DNS i bez proxy.
 *  - [tunel]: zapytania przez tunel (poza testem wyłącznie HTTPS).
 *  - [odbiornik]: zapytania POST do odbiornika.
 *  - [wsDom], [wsTunel] i pokrewne: gniazda WebSocket.
 *
 * Pod klientami leży [podstawa], więc wszystkie gniazda biorą się z
 * [GniazdaBezZwloki]. Z nagłówków transferu przechodzą tylko
 * [NAGLOWKI_PLIKU].
 *
 * Żaden wynik nie rzuca: porażka zwraca null, błąd ląduje w [ostatniBlad].
 */
class Siec(private val adresy: Adresy) {

    /**
     * Every other client is built from this one with newBuilder, so each inherits the socket
     * factory, redirect, retry and timeout settings unless it overrides them.
     */
    private val podstawa: OkHttpClient = OkHttpClient.Builder()
        .socketFactory(GniazdaBezZwloki)
        // Żadnych przekierowań.
        .followRedirects(false).followSslRedirects(false)
        // Bez automatycznego ponawiania przez OkHttp.
        .retryOnConnectionFailure(false)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .cache(null)
        .build()

    // Dom: własny DNS, bez proxy, wyłącznie jawny HTTP.
    private val klientDom: OkHttpClient = podstawa.newBuilder()
        .dns(DnsDomowy(adresy.testowy))
        .proxy(Proxy.NO_PROXY)
        // Połączenia nie są trzymane w puli.
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectionSpecs(listOf(ConnectionSpec.CLEARTEXT))
        .build()

    // Tunel: poza testem wyłącznie HTTPS.
    private val klientTunel: OkHttpClient = podstawa.newBuilder().apply {
        if (!adresy.testowy) connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
    }.build()

    /**
     * Built from klientTunel, so it inherits the TLS-only rule, but it keeps no idle connections
     * in its pool.
     */
    private val klientOdbiornik: OkHttpClient =
        klientTunel.newBuilder()
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).build()

    // Gniazda: bez limitu odczytu, z pingiem co 20 s.
    private val wsDomKlient: OkHttpClient = klientDom.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * A read timeout of 0 disables the read limit for long-lived sockets; the 20 s ping keeps the
     * link active and lets OkHttp notice a dead peer.
     */
    private val wsTunelKlient: OkHttpClient = klientTunel.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /** Opis ostatniego błędu zapytania. */
    @Volatile
    var ostatniBlad: String = ""
        private set

    /** Sprawdza, czy każdy klient bierze gniazda z [GniazdaBezZwloki]. */
    internal fun bezZwloki(): Boolean =
        listOf(klientDom, klientTunel, wsDomKlient, wsTunelKlient).all {
            // Identity comparison: a client whose factory was replaced by an equal-looking copy
            // would make this return false.
            it.socketFactory === GniazdaBezZwloki
        }

    /** Zapytanie do domu po jawnym HTTP. Null = porażka. */
    internal fun dom(adres: String, metoda: String, sciezka: String,
            pin: String?, cialo: String?, limitMs: Long,
            transfer: Transfer? = null): Odp? {
        // Addresses that Adresy.domOk rejects never reach the network.
        if (!adresy.domOk(adres)) return null
        return wyslij(klientDom, adres, metoda, sciezka, pin, null, cialo,
                      limitMs, transfer)
    }

    /** Zapytanie przez tunel. Null = porażka. */
    internal fun tunel(adres: String, metoda: String, sciezka: String, pin: String?,
              klucz: String?, cialo: String?, limitMs: Long,
              transfer: Transfer? = null): Odp? {
        // The address is accepted only when adresy.tunel returns the same string unchanged; the
        // request then goes to adresy.fizyczny(adres) instead of adres itself.
        if (adresy.tunel(adres) != adres) return null
        return wyslij(klientTunel, adresy.fizyczny(adres), metoda, sciezka,
                      pin, klucz, cialo, limitMs, transfer)
    }

    /** Zapytanie POST do odbiornika, bez X-Pin i X-Urzadzenie. */
    internal fun odbiornik(sciezka: String, cialo: String, limitMs: Long): Odp? =
        wyslij(klientOdbiornik, adresy.odbiornik(), "POST",
               sciezka, null, null, cialo, limitMs)

    /**
     * The path is appended to the address after the domOk check; newWebSocket returns at once and
     * connection results arrive through sluchacz.
     */
    fun wsDom(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/ws").build(), sluchacz)
    }

    fun wsSpiew(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/spiew/ws").build(), sluchacz)
    }

    fun wsSkoki(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/skoki/ws").build(), sluchacz)
    }

    fun wsBitwa(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/bitwa/ws").build(), sluchacz)
    }

    fun wsDesk(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/desk/ws").build(), sluchacz)
    }

    fun wsBomb(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/boberbomb/ws").build(), sluchacz)
    }

    fun wsRysuj(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/rysuj/ws").build(), sluchacz)
    }

    fun wsDyktuj(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/dyktuj/ws").build(), sluchacz)
    }

    fun wsPulpitDzwiek(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/pulpit/dzwiek/ws").build(), sluchacz)
    }

    /** Gniazdo dyktowania przez tunel. */
    fun wsDyktujTunel(adres: String, sluchacz: WebSocketListener): WebSocket? {
        // Same acceptance rule as tunel: the address must pass adresy.tunel unchanged, and the
        // socket connects to its fizyczny form through the TLS-only tunnel client.
        if (adresy.tunel(adres) != adres) return null
        return wsTunelKlient.newWebSocket(
            Request.Builder().url(adresy.fizyczny(adres) + "/api/dyktuj/ws").build(), sluchacz)
    }

    fun wsPulpitDzwiekTunel(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (adresy.tunel(adres) != adres) return null
        return wsTunelKlient.newWebSocket(
            Request.Builder().url(adresy.fizyczny(adres) + "/api/pulpit/dzwiek/ws").build(), sluchacz)
    }

    fun wsPulpit(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (!adresy.domOk(adres)) return null
        return wsDomKlient.newWebSocket(Request.Builder().url(adres + "/api/pulpit/ws").build(), sluchacz)
    }

    fun wsPulpitTunel(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (adresy.tunel(adres) != adres) return null
        return wsTunelKlient.newWebSocket(
            Request.Builder().url(adresy.fizyczny(adres) + "/api/pulpit/ws").build(), sluchacz)
    }

    fun wsTunel(adres: String, sluchacz: WebSocketListener): WebSocket? {
        if (adresy.tunel(adres) != adres) return null
        return wsTunelKlient.newWebSocket(
            Request.Builder().url(adresy.fizyczny(adres) + "/api/ws").build(), sluchacz)
    }

    /** Strzał REST, który nie rzuca -- szkielet wszystkich ścieżek wyżej. */
    private fun wyslij(klient: OkHttpClient, adres: String, metoda: String,
                       sciezka: String, pin: String?, klucz: String?,
                       cialo: String?, limitMs: Long,
                       transfer: Transfer? = null): Odp? {
        // Ścieżka ma być origin-form i zostać pod tym samym origin-em co
        // adres (scheme+host+port).
        if (!sciezka.startsWith("/") || sciezka.startsWith("//")) return null
        // The bare address is parsed to give the origin that the joined URL must match.
        val baza = adres.toHttpUrlOrNull() ?: return null
        // The joined string is parsed again, so anything in sciezka that would move the host, port
        // or userinfo shows up as a difference from baza below.
        val cel = (adres + sciezka).toHttpUrlOrNull() ?: return null
        // Sam toHttpUrlOrNull() nie zamyka całej granicy origin: prefiks
        // http://127.0.0.1:1@evil.invalid/api pozostaje valid URL,
        // ale host po userinfo złamie whitelistę LAN/tunel. Dlatego porównanie
        // scheme+host+port oraz wykrycie user/password są obowiązkowe.
        if (cel.scheme != baza.scheme ||
            cel.host != baza.host ||
            cel.port != baza.port ||
            cel.username.isNotEmpty() ||
            cel.password.isNotEmpty()) return null
        // Only IOException and IllegalArgumentException are caught here; each path sets
        // ostatniBlad and returns null.
        return try {
            val req = Request.Builder().url(cel)
            // header() replaces any earlier value, so X-Pin and X-Urzadzenie are sent at most once
            // each.
            if (pin != null) req.header("X-Pin", pin)
            if (klucz != null) req.header("X-Urzadzenie", klucz)
            // Z nagłówków transferu przechodzą tylko te z [NAGLOWKI_PLIKU].
            for ((k, v) in transfer?.naglowki ?: emptyMap()) {
                // Any other key in naglowki is dropped without notice.
                if (k in NAGLOWKI_PLIKU) req.header(k, v)
            }
            // Ciało transferu jest czytane prosto ze źródła, bez bufora w RAM.
            val strumien = transfer?.zrodlo
            // Priority order: streamed file body, then JSON text, then an empty body for POST/PUT,
            // because OkHttp rejects those methods without a body. A GET with cialo set throws
            // IllegalArgumentException, which is caught below.
            req.method(metoda, when {
                transfer != null && strumien != null ->
                    cialoPliku(strumien, transfer.dlugosc, transfer.postep)
                cialo != null -> cialo.toRequestBody(JSON)
                metoda == "POST" || metoda == "PUT" ->
                    ByteArray(0).toRequestBody(null)
                else -> null
            })
            // callTimeout bounds the whole call, including the streamed body. The derived client
            // shares the parent's connection pool.
            klient.newBuilder()
                .callTimeout(limitMs, TimeUnit.MILLISECONDS)
                .build().newCall(req.build()).execute().use { resp ->
                    // Transferowy pobór przepisuje strumień prosto do
                    // [transfer.cel], bez bufora w RAM.
                    val cel = transfer?.cel
                    // The response is streamed to transfer.cel only on status 200; any other
                    // status, or a transfer without cel, is read as text into Odp.
                    if (transfer != null && cel != null && resp.code == 200) {
                        // If the limit is hit, bytes already written stay in cel; the caller owns
                        // that stream and must discard them.
                        if (!przepisz(resp.body!!.byteStream(), cel,
                                      transfer.maxBajtow, transfer.postep)) {
                            ostatniBlad = "plik za duży"
                            return null
                        }
                        // A streamed download carries an empty text body, and Retry-After is not
                        // read.
                        Odp(200, "", null)
                    } else {
                        // Retry-After is taken only in its integer-seconds form: " 120 " gives
                        // 120, while an HTTP-date value gives null.
                        Odp(resp.code, czytaj(resp.body!!.byteStream()) ?: run {
                            ostatniBlad = "odpowiedź za duża"
                            return null
                        }, resp.header("Retry-After")?.trim()?.toIntOrNull())
                    }
                }
        } catch (e: IOException) {
            // The class name and message are joined and cut to 160 characters.
            ostatniBlad = "${e.javaClass.simpleName}: ${e.message ?: ""}".take(160)
            null
        } catch (e: IllegalArgumentException) {
            // Np. niepoprawna metoda lub wartość nagłówka.
            ostatniBlad = "IllegalArgumentException"
            null
        }
    }

    /** Ciało zapytania czytane ze [zrodlo] porcjami po 64 KB; jednorazowe.
     *  [postep] dostaje łączną liczbę wysłanych bajtów po każdej porcji. */
    private fun cialoPliku(
        zrodlo: () -> InputStream,
        dlugosc: Long,
        postep: ((Long) -> Unit)?,
    ) = object : RequestBody() {
        // Sent as application/octet-stream no matter what X-Filename names.
        override fun contentType() = OCTET
        // Sent as Content-Length, so the stream must yield exactly dlugosc bytes.
        override fun contentLength() = dlugosc
        override fun writeTo(sink: BufferedSink) {
            // zrodlo is called anew on every writeTo and the stream is closed when done.
            zrodlo().use { wejscie ->
                var wyslanoLacznie = 0L
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = wejscie.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    wyslanoLacznie += n
                    postep?.invoke(wyslanoLacznie)
                }
            }
        }
        // Marks the body as single-use, so OkHttp will not replay it on a retry or redirect.
        override fun isOneShot() = true
    }

    /** Przepisuje [wej] do [wyj]; false, gdy przekroczono [max] bajtów
     *  (max <= 0 = bez limitu). [postep] dostaje łączną liczbę bajtów. */
    private fun przepisz(wej: InputStream, wyj: OutputStream,
                         max: Long, postep: ((Long) -> Unit)?): Boolean {
        // Same 64 KB chunking as cialoPliku.
        val buf = ByteArray(64 * 1024)
        var razem = 0L
        while (true) {
            val n = wej.read(buf)
            if (n < 0) break
            razem += n
            // The limit is checked before writing. With max=100 and reads of 64 and 64 bytes, the
            // second read gives razem=128, so false is returned after only 64 bytes were written.
            if (max > 0L && razem > max) return false
            wyj.write(buf, 0, n)
            postep?.invoke(razem)
        }
        // wyj is flushed but not closed; closing stays with the caller that owns it.
        wyj.flush()
        return true
    }

    /**
     * Reads the whole response as UTF-8 text, or returns null when it grows past MAX_TRESC.
     */
    private fun czytaj(wej: InputStream): String? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = wej.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The check runs after each write, so up to MAX_TRESC plus one 8 KB chunk may be
            // buffered before the text is dropped.
            if (out.size() > MAX_TRESC) return null   // porzucone
        }
        // Invalid UTF-8 sequences are replaced rather than raising an error.
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Limits and media types shared by all instances.
     */
    companion object {
        /**
         * 1 MiB cap on a text response read by czytaj.
         */
        private const val MAX_TRESC = 1024 * 1024
        private val JSON = "application/json".toMediaType()
        private val OCTET = "application/octet-stream".toMediaType()

        /** Nagłówki, które mogą popłynąć z mapy `naglowki` transferu;
         *  X-Pin/X-Urzadzenie dokłada sam [wyslij]. */
        private val NAGLOWKI_PLIKU = setOf("X-Filename")
    }
}
