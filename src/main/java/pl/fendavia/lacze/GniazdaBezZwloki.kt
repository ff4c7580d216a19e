/*
 * Socket factory shared by every OkHttp client in Siec: each socket comes from the system factory
 * with Nagle's algorithm switched off, so small pad and key messages leave at once.
 */
package pl.fendavia.lacze

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/** Gniazda z TCP_NODELAY; jeden egzemplarz, by [Siec.bezZwloki] mógł go rozpoznać. */
object GniazdaBezZwloki : SocketFactory() {
    private val systemowe: SocketFactory = getDefault()

    private fun Socket.bezZwloki(): Socket = apply { tcpNoDelay = true }

    // OkHttp bierze niepołączone gniazdo i łączy je sam.
    override fun createSocket(): Socket = systemowe.createSocket().bezZwloki()

    override fun createSocket(host: String, port: Int): Socket =
        systemowe.createSocket(host, port).bezZwloki()

    override fun createSocket(host: String, port: Int, lokalny: InetAddress, lokalnyPort: Int): Socket =
        systemowe.createSocket(host, port, lokalny, lokalnyPort).bezZwloki()

    override fun createSocket(host: InetAddress, port: Int): Socket =
        systemowe.createSocket(host, port).bezZwloki()

    override fun createSocket(host: InetAddress, port: Int, lokalny: InetAddress, lokalnyPort: Int): Socket =
        systemowe.createSocket(host, port, lokalny, lokalnyPort).bezZwloki()
}
