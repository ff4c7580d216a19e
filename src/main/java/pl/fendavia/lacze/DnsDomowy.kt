/*
 * Wraps the system resolver for OkHttp, keeping only addresses Adresy.prywatny accepts and
 * dropping loopback unless petlaWolno is set.
 */
package pl.fendavia.lacze

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/** Resolwer, który przepuszcza tylko adresy z sieci domowej. */
class DnsDomowy(private val petlaWolno: Boolean) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Pytamy systemu, ale zostawiamy tylko adresy prywatne; pętlę zwrotną tylko, gdy wolno.
        val przefiltrowane = Dns.SYSTEM.lookup(hostname).filter {
            Adresy.prywatny(it) && (petlaWolno || !it.isLoopbackAddress)
        }
        // If every address is filtered out, the host is treated as unknown.
        if (przefiltrowane.isEmpty()) throw UnknownHostException("adres spoza sieci domowej")
        return przefiltrowane
    }
}
