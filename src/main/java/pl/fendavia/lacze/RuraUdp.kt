/*
 * Connected UDP Rura in which each slij sends one datagram and each odbierz returns one received
 * datagram, copied out of a shared 2048-byte buffer. Port-unreachable errors are ignored on both
 * paths, so sending carries on and receiving keeps waiting.
 */
package pl.fendavia.lacze

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.PortUnreachableException

internal class RuraUdp(cel: InetSocketAddress) : Rura {
    override val pewna = false
    private val s = DatagramSocket().also { it.receiveBufferSize = 8 * 1024 * 1024; it.connect(cel) }
    private val buf = ByteArray(2048)

    override fun slij(b: ByteArray) {
        try { s.send(DatagramPacket(b, b.size)) } catch (_: PortUnreachableException) {}
    }

    override fun odbierz(): ByteArray {
        val p = DatagramPacket(buf, buf.size)
        while (true) {
            try {
                p.length = buf.size
                s.receive(p)
                return buf.copyOf(p.length)
            } catch (_: PortUnreachableException) {}
        }
    }

    override fun close() = s.close()
}
