/*
 * A small blocking WebSocket client for the computer's /api/tv/ws. The constructor connects
 * (plain or TLS), sends the upgrade request and checks the 101 answer, so a failure throws there.
 * czytaj runs on the caller's thread and hands each whole text or binary message to the Odbiorca
 * until the socket closes, a close frame arrives or the read timeout set by czasCzytania passes.
 * wyslijTekst may be called from another thread; sends are serialised. zamknij can be called from
 * any thread, more than once, and makes a running czytaj return.
 */
package pl.fendavia.natywna

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Klient WebSocket na wątku wołającego: połączenie w konstruktorze, czytanie w [czytaj]. */
class TvWsKlient(host: String, port: Int, szyfr: Boolean, sciezka: String, limitMs: Int) {

    /** Odbiorca wiadomości; bufor binarny jest ważny tylko w czasie wywołania. */
    interface Odbiorca {
        @Throws(Exception::class)
        fun tekst(t: String)
        @Throws(Exception::class)
        fun binarna(dane: ByteArray, dl: Int)
    }

    private val gniazdo: Socket
    private val we: DataInputStream
    private val wy: OutputStream
    private val losowe = SecureRandom()
    private val blokadaWy = Any()
    @Volatile private var zamkniety = false

    init {
        val zwykle = Socket()
        var s: Socket = zwykle
        try {
            zwykle.tcpNoDelay = true
            zwykle.connect(InetSocketAddress(host, port), limitMs)
            zwykle.soTimeout = limitMs
            if (szyfr) {
                // TLS na połączonym gnieździe, ze sprawdzeniem nazwy hosta w certyfikacie.
                val t = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(zwykle, host, port, true) as SSLSocket
                t.sslParameters = t.sslParameters.also { it.endpointIdentificationAlgorithm = "HTTPS" }
                s = t
                t.startHandshake()
            }
            val klucz = ByteArray(16).also { losowe.nextBytes(it) }
            val kluczB64 = Base64.getEncoder().encodeToString(klucz)
            val hostNaglowek = if ((szyfr && port == 443) || (!szyfr && port == 80)) host else "$host:$port"
            val prosba = "GET $sciezka HTTP/1.1\r\nHost: $hostNaglowek\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $kluczB64\r\nSec-WebSocket-Version: 13\r\n\r\n"
            s.getOutputStream().write(prosba.toByteArray(Charsets.US_ASCII))
            s.getOutputStream().flush()
            val wejscie = DataInputStream(BufferedInputStream(s.getInputStream()))
            val status = linia(wejscie)
            if (!status.startsWith("HTTP/1.1 101")) throw IOException("brak 101: ${status.take(60)}")
            val oczekiwany = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((kluczB64 + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.US_ASCII)))
            var akcept = ""
            while (true) {
                val l = linia(wejscie)
                if (l.isEmpty()) break
                if (l.substringBefore(':').trim().equals("Sec-WebSocket-Accept", true)) akcept = l.substringAfter(':').trim()
            }
            if (akcept != oczekiwany) throw IOException("zła odpowiedź WebSocket")
            gniazdo = s
            we = wejscie
            wy = s.getOutputStream()
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            try { zwykle.close() } catch (_: Exception) {}
            throw e
        }
    }

    private fun linia(we: DataInputStream): String {
        val b = StringBuilder()
        while (true) {
            val c = we.read()
            if (c < 0) throw IOException("koniec strumienia")
            if (c == '\n'.code) break
            if (c != '\r'.code) b.append(c.toChar())
            if (b.length > 8192) throw IOException("za długi nagłówek")
        }
        return b.toString()
    }

    /** Limit ciszy przy czytaniu; po nim [czytaj] kończy się wyjątkiem. */
    fun czasCzytania(ms: Int) { gniazdo.soTimeout = ms }

    @Throws(IOException::class)
    fun wyslijTekst(t: String) = ramka(0x1, t.toByteArray(Charsets.UTF_8))

    private fun ramka(kod: Int, dane: ByteArray) {
        val maska = ByteArray(4).also { losowe.nextBytes(it) }
        val n = dane.size
        val naglowek = ByteArrayOutputStream(14)
        naglowek.write(0x80 or kod)
        when {
            n < 126 -> naglowek.write(0x80 or n)
            n < 65536 -> { naglowek.write(0x80 or 126); naglowek.write(n shr 8); naglowek.write(n and 0xFF) }
            else -> {
                naglowek.write(0x80 or 127)
                for (i in 7 downTo 0) naglowek.write(((n.toLong() shr (8 * i)) and 0xFF).toInt())
            }
        }
        naglowek.write(maska)
        val zamaskowane = ByteArray(n) { i -> (dane[i].toInt() xor maska[i and 3].toInt()).toByte() }
        synchronized(blokadaWy) {
            wy.write(naglowek.toByteArray())
            wy.write(zamaskowane)
            wy.flush()
        }
    }

    /** Czyta do zamknięcia; każda pełna wiadomość idzie do [o]. */
    @Throws(Exception::class)
    fun czytaj(o: Odbiorca) {
        var bufor = ByteArray(64 * 1024)
        var dl = 0
        var typ = 0
        while (!zamkniety) {
            val b0 = we.readUnsignedByte()
            val b1 = we.readUnsignedByte()
            val fin = (b0 and 0x80) != 0
            val kod = b0 and 0x0F
            var n = (b1 and 0x7F).toLong()
            if (n == 126L) n = we.readUnsignedShort().toLong()
            else if (n == 127L) n = we.readLong()
            val maska = if ((b1 and 0x80) != 0) ByteArray(4).also { we.readFully(it) } else null
            if (n < 0 || n > MAX) throw IOException("za duża wiadomość")
            if (kod >= 0x8) {
                // Ramki sterujące: ping dostaje pong, close kończy czytanie.
                val d = ByteArray(n.toInt()).also { we.readFully(it) }
                if (maska != null) for (i in d.indices) d[i] = (d[i].toInt() xor maska[i and 3].toInt()).toByte()
                when (kod) {
                    0x8 -> { zamknij(); return }
                    0x9 -> try { ramka(0xA, d) } catch (_: IOException) {}
                }
                continue
            }
            if (kod != 0) { typ = kod; dl = 0 }
            if (dl + n > bufor.size) bufor = bufor.copyOf(maxOf(bufor.size * 2, (dl + n).toInt()))
            we.readFully(bufor, dl, n.toInt())
            if (maska != null) for (i in 0 until n.toInt()) bufor[dl + i] = (bufor[dl + i].toInt() xor maska[i and 3].toInt()).toByte()
            dl += n.toInt()
            if (!fin) continue
            if (typ == 0x1) o.tekst(String(bufor, 0, dl, Charsets.UTF_8))
            else if (typ == 0x2) o.binarna(bufor, dl)
            dl = 0
        }
    }

    fun zamknij() {
        if (zamkniety) return
        zamkniety = true
        try { ramka(0x8, ByteArray(0)) } catch (_: Exception) {}
        try { gniazdo.close() } catch (_: Exception) {}
    }

    companion object {
        private const val MAX = 16L * 1024 * 1024
    }
}
