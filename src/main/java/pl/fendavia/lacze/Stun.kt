package pl.fendavia.lacze

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom

/**
 * STUN: wysłanie zapytania do serwerów z [SERWERY] i odczytanie adresu oraz portu,
 * pod którym widać nas z zewnątrz. Bez Androida => na JVM.
 */
object Stun {
    private const val MAGIA = 0x2112A442.toInt()
    private val SERWERY = listOf("stun.cloudflare.com" to 3478, "stun.l.google.com" to 19302)

    /** Limit czasu odbioru i liczba prób na serwer. */
    private const val TIMEOUT_MS = 500
    private const val PROB = 3

    /** Datagram zapytania z 12-bajtowym identyfikatorem transakcji. */
    fun zapytanie(tid: ByteArray): ByteArray {
        require(tid.size == 12)
        return byteArrayOf() + tid
    }

    /** Odpowiedź → "ip:port", albo null gdy to nie pasująca odpowiedź STUN. */
    fun odpowiedz(b: ByteArray, dl: Int, tid: ByteArray): String? {
        if (dl < 20 || b[0] != 0x01.toByte() || b[1] != 0x01.toByte()) return null
        fun u16(i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        for (i in 0 until 12) if (b[8 + i] != tid[i]) return null
        var i = 20
        while (i + 4 <= dl) {
            val typ = u16(i); val len = u16(i + 2)
            if (i + 4 + len > dl) return null
            if (typ == 0x0020 && len >= 8 && b[i + 5] == 0x01.toByte()) {
                val port = u16(i + 6) xor 0x2112
                val ip = (0 until 4).joinToString(".") { ((b[i + 8 + it].toInt() and 0xFF)
                    xor ((MAGIA ushr (24 - 8 * it)) and 0xFF)).toString() }
                return "$ip:$port"
            }
            // Atrybuty są wyrównane do 4 bajtów.
            i += 4 + len + (4 - len % 4) % 4
        }
        return null
    }

    /** Adres "ip:port" widziany przez serwer STUN albo null. Blokuje do [TIMEOUT_MS] * [PROB] na serwer. */
    fun pytaj(socket: DatagramSocket): String? {
        val b = ByteArray(1500)
        socket.soTimeout = TIMEOUT_MS
        for ((serwer, port) in SERWERY) {
            val adres = runCatching { InetAddress.getAllByName(serwer).firstOrNull { it is Inet4Address } }
                .getOrNull() ?: continue
            repeat(PROB) {
                val tid = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val tx = zapytanie(tid)
                try {
                    socket.send(DatagramPacket(tx, tx.size, InetSocketAddress(adres, port)))
                    val pt = DatagramPacket(b, b.size)
                    socket.receive(pt)
                    if (pt.address != adres) return@repeat       // pakiet nie od serwera STUN
                    odpowiedz(b, pt.length, tid)?.let { return it }
                } catch (e: SocketTimeoutException) {}   // spróbuj znowu
                catch (e: IOException) { return null }
            }
        }
        return null
    }

}
