/*
 * Finds computers on the local network through Android NSD (mDNS) and reports them through the
 * `wynik` callback. Found services go into a bounded queue and are resolved one at a time. Each
 * resolved service that passes the filters becomes a `Komputer`, keyed by its raw service name,
 * and the whole current list is reported after every change. Every entry point is `@Synchronized`
 * on the instance. Callbacks check that their listener is still `sluchacz`, so events from a
 * stopped or failed discovery are ignored.
 */
package pl.fendavia.natywna

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import pl.fendavia.lacze.Adresy

// Wyszukiwanie komputerów w sieci przez mDNS (NSD). Znalezione usługi są rozwiązywane
// po kolei - tylko jedna naraz - a lista komputerów trafia do `wynik`.
class Szukanie(
    ctx: Context,
    private val typ: String = TYP,
    private val wynik: (List<Komputer>) -> Unit,
) {
    private val nsd = ctx.applicationContext
        .getSystemService(Context.NSD_SERVICE) as NsdManager
    private val adresy = Adresy()
    /**
     * Keyed by the raw service name and kept in insertion order, so the reported list follows
     * discovery order; it holds at most 8 entries.
     */
    private val znalezione = LinkedHashMap<String, Komputer>()
    private val kolejka = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a `resolveService` call is in flight; it is cleared in `rozwiazana` or when the
     * call throws.
     */
    private var rozwiazuje = false
    private var sluchacz: NsdManager.DiscoveryListener? = null

    @Synchronized
    fun start() {
        if (sluchacz != null) return
        znalezione.clear()
        kolejka.clear()
        rozwiazuje = false
        // Reports an empty list straight away, so the previous results are cleared for the caller
        // too.
        wynik(emptyList())
        val s = object : NsdManager.DiscoveryListener {
            // A failed start clears `sluchacz`, so a later `start` can try again.
            override fun onStartDiscoveryFailed(t: String, e: Int) = porzuc(this)
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceFound(info: NsdServiceInfo) = znaleziona(this, info)
            override fun onServiceLost(info: NsdServiceInfo) = zgubiona(this, info)
        }
        try {
            nsd.discoverServices(typ, NsdManager.PROTOCOL_DNS_SD, s)
            // Assigned only if `discoverServices` did not throw; otherwise discovery stays off and
            // `start` can be retried. Callbacks block on the lock until `start` returns, so they
            // already see this listener.
            sluchacz = s
        } catch (_: Exception) {}
    }

    @Synchronized
    fun stop() {
        val s = sluchacz ?: return
        // Cleared before stopping so late callbacks fail their identity check. A resolve already
        // in flight still completes, but `rozwiazana` then adds nothing. `znalezione` is kept
        // until the next `start`.
        sluchacz = null
        kolejka.clear()
        try { nsd.stopServiceDiscovery(s) } catch (_: Exception) {}
    }

    @Synchronized
    private fun porzuc(s: NsdManager.DiscoveryListener) {
        if (sluchacz === s) sluchacz = null
    }

    @Synchronized
    private fun znaleziona(s: NsdManager.DiscoveryListener, info: NsdServiceInfo) {
        if (sluchacz !== s) return
        // The queue holds at most 20 pending services; further finds are dropped until it drains.
        if (kolejka.size >= 20) return
        kolejka.addLast(info)
        nastepna()
    }

    @Synchronized
    private fun zgubiona(s: NsdManager.DiscoveryListener, info: NsdServiceInfo) {
        if (sluchacz !== s) return
        // Reports only when a stored entry was actually removed.
        if (znalezione.remove(info.serviceName ?: "") != null)
            wynik(znalezione.values.toList())
    }

    @Synchronized
    private fun nastepna() {
        // Keeps resolves strictly one at a time, because `rozwiazana` restarts the queue when each
        // one ends.
        if (rozwiazuje || sluchacz == null) return
        val info = kolejka.removeFirstOrNull() ?: return
        rozwiazuje = true
        val s = sluchacz
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, e: Int) = koniecRozwiazania(s, null)
                override fun onServiceResolved(i: NsdServiceInfo) = koniecRozwiazania(s, i)
            })
        } catch (_: Exception) {
            // After a thrown call the queue is not advanced here; the next find or resolve result
            // calls `nastepna` again.
            rozwiazuje = false
        }
    }

    @Synchronized
    private fun koniecRozwiazania(s: NsdManager.DiscoveryListener?, resolved: NsdServiceInfo?) {
        if (sluchacz === s) rozwiazana(resolved)
    }

    @Synchronized
    private fun rozwiazana(resolved: NsdServiceInfo?) {
        rozwiazuje = false
        if (resolved != null && sluchacz != null) {
            val host = resolved.host
            // Keeps letters, digits, space, `-` and `_`, cuts to 40 characters and then trims. For
            // example, "Bob's PC!" becomes "Bobs PC".
            val nazwa = (resolved.serviceName ?: "")
                .filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }
                .take(40)
                .trim()
            // Only IPv4 hosts with a valid port are passed on as "ip:port"; a null result from
            // `domIp` skips the service.
            val pub = if (host is Inet4Address && resolved.port in 1..65535)
                adresy.domIp("${host.hostAddress}:${resolved.port}") else null
            // With 8 computers stored, a new resolve is ignored, even one that would replace an
            // existing name.
            if (pub != null && nazwa.isNotEmpty() && znalezione.size < 8) {
                // „v" z ogłoszenia: najwyżej 20 bajtów jako ASCII, bez niego pusty napis.
                val v = try {
                    resolved.attributes?.get("v")?.take(20)?.toByteArray()
                        ?.toString(Charsets.US_ASCII).orEmpty()
                } catch (_: Exception) { "" }
                znalezione[resolved.serviceName ?: ""] = Komputer(nazwa, pub.removePrefix("http://"), v)
                wynik(znalezione.values.toList())
            }
        }
        // Runs after success and failure alike, so one failed resolve never stalls the rest of the
        // queue.
        nastepna()
    }

    companion object {
        /**
         * Default service type for the constructor's `typ`.
         */
        const val TYP = "_fendavia._tcp."

        /**
         * Alternative service type a caller can pass as `typ`.
         */
        const val TYP_MIBOX = "_fendavia-tv._tcp."
    }
}
