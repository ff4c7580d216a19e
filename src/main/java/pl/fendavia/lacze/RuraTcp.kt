/*
 * Rura over TCP, optionally wrapped in TLS that checks the hostname against host. The constructor
 * connects within 3 s and allows 4 s of reads for the handshake. It then clears the read timeout
 * so odbierz blocks, and any failure closes the socket and rethrows. slij is synchronized so
 * concurrent writes never interleave, and odbierz returns one header-plus-body frame per call.
 */
package pl.fendavia.lacze

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class RuraTcp(host: String, cel: InetSocketAddress, tls: Boolean) : Rura {
    override val pewna = true
    private var s = Socket()
    private val we: DataInputStream

    init {
        try {
            s.tcpNoDelay = true
            s.connect(cel, 3000)
            s.soTimeout = 4000
            if (tls) {
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(s, host, cel.port, true)
                    as SSLSocket
                val p = ssl.sslParameters
                p.endpointIdentificationAlgorithm = "HTTPS"
                ssl.sslParameters = p
                ssl.startHandshake()
                s = ssl
            }
            s.soTimeout = 0
            we = DataInputStream(BufferedInputStream(s.getInputStream(), 65536))
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
    }

    @Synchronized
    override fun slij(b: ByteArray) {
        val out = s.getOutputStream()
        // pad with zeros to a multiple of 4 bytes
        val il = b.size + (-b.size and 3)
        out.write(if (b.size == il) b else b.copyOf(il))
        out.flush()
    }

    override fun odbierz(): ByteArray {
        // 4-byte header with a big-endian length in bytes 2..3
        val naglowek = ByteArray(4)
        we.readFully(naglowek)
        val dlRekordu = ((naglowek[2].toInt() and 0xFF) shl 8) or (naglowek[3].toInt() and 0xFF)
        // When the top two bits of byte 0 are 01, the length is rounded up to a multiple of 4;
        // otherwise 16 extra bytes follow. For example, length 5 reads 8 bytes in the first case
        // or 21 in the second.
        val dlugosc = if (naglowek[0].toInt() and 0xC0 == 0x40)
            dlRekordu + (3 and -dlRekordu) else dlRekordu + 16
        val pakiet = naglowek.copyOf(4 + dlugosc)
        we.readFully(pakiet, 4, dlugosc)
        return pakiet
    }

    override fun close() {
        s.close()
    }
}
