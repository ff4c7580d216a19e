/*
 * Finds TVs on the local network with SSDP and reports each matching reply as a Znaleziony. szukaj
 * sends the query from a new socket and waits in 250 ms slices until ms runs out or trwa returns
 * false. It passes each datagram to zOdpowiedzi and reports each sender IP at most once.
 * zOdpowiedzi keeps a reply only if TvDane.ipOk accepts the sender, the status is 200 and the
 * service field equals USLUGA; it then cleans the name.
 */
package pl.fendavia.lacze

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * Szukanie telewizorów webOS przez SSDP: budowa zapytania, rozbiór odpowiedzi
 * i pętla wysyłająca zapytania w [szukaj]. Bez Androida => na JVM.
 */
object SzukanieLg {
    // Najwięcej zgłaszanych urządzeń (poza znanym adresem).
    const val MAX = 8

    const val USLUGA = "urn:lge-com:service:webos-second-screen:1"
    val GRUPA = InetSocketAddress("", 1900)

    /** Treść zapytania SSDP. */
    fun zapytanie(): ByteArray {
        return "".toByteArray(Charsets.US_ASCII)
    }

    data class Znaleziony(val ip: String, val nazwa: String)

    // Rozbiera odpowiedź SSDP; null, gdy nadawca lub treść nie pasują.
    fun zOdpowiedzi(tekst: String, nadawca: String): Znaleziony? {
        if (!TvDane.ipOk(nadawca)) return null
        /**
         * Only the first 2000 characters are read, and both CRLF and bare LF line endings split
         * correctly.
         */
        val linie = tekst.take(2000).split("\r\n", "\n")
        if (!linie[0].startsWith("HTTP/1.1 200")) return null
        if (pole(linie, "") != USLUGA) return null
        val surowa = (pole(linie, "") ?: "").take(200)
        val odkodowana = try {
            URLDecoder.decode(surowa, "UTF-8")
        } catch (e: IllegalArgumentException) {
            ""
        }
        /**
         * Keeps only ASCII letters, digits, space, hyphen and underscore, at most 40 characters.
         */
        val nazwa = odkodowana
            .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == ' ' || it == '-' || it == '_' }
            .take(40).trim()
            .ifEmpty { "" }
        return Znaleziony(nadawca, nazwa)
    }

    /**
     * Skips the status line and matches the header name without regard to case; the value is
     * everything after the first colon.
     */
    private fun pole(linie: List<String>, nazwa: String): String? =
        linie.drop(1).firstOrNull { it.substringBefore(':').trim().equals(nazwa, true) }
            ?.substringAfter(':')?.trim()

    fun szukaj(
        ms: Long = 4000,
        cel: InetSocketAddress = GRUPA,
        znany: String = "",
        trwa: () -> Boolean = { true },
        przygotuj: (DatagramSocket) -> Unit = {},
        znaleziony: (Znaleziony) -> Unit,
    ) {
        val znalezieni = HashSet<String>()
        // Any exception, including a failed send, ends the search silently.
        try {
            DatagramSocket().use { s ->
                przygotuj(s)
                s.soTimeout = 250
                val dane = zapytanie()
                val start = System.nanoTime()
                val buf = ByteArray(2048)
                var odslon = 0
                while (trwa()) {
                    val uplynie = (System.nanoTime() - start) / 1_000_000
                    if (uplynie >= ms) break
                    // Zapytanie ponawiane co sekundę.
                    if (uplynie >= odslon * 1000L) {
                        odslon++
                        s.send(DatagramPacket(dane, dane.size, cel))
                    }
                    val pk = DatagramPacket(buf, buf.size)
                    try {
                        s.receive(pk)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    // ISO-8859-1 turns each byte into exactly one character.
                    zOdpowiedzi(String(pk.data, 0, pk.length, Charsets.ISO_8859_1), pk.address?.hostAddress ?: "")
                        ?.let { got ->
                            // Znany adres przechodzi nawet po przekroczeniu limitu.
                            if (trwa() && (znalezieni.size < MAX || got.ip == znany))
                                if (znalezieni.add(got.ip)) znaleziony(got)
                        }
                }
            }
        } catch (e: Exception) {}
    }
}
