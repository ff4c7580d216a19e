package pl.fendavia.natywna

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The project's own test hosts for TVs. A TV's address must be private (TvDane.ipOk: no loopback),
 * so each run makes a network namespace with one private address, 10.87.N.2, joined to this host
 * by a veth pair (this side 10.87.N.1/30; Debian's iproute2, as root), starts the TV stand-ins
 * inside it (stubs/, run as `ip netns exec NS java -cp <this class path> KLASA`) and removes it
 * in [close]. Traffic goes to that address only. A namespace left by a run that died is removed
 * first. The stand-in prints what it received; [Gospodarz.linie] holds its output.
 */
class SiecTv : AutoCloseable {
    private val pid = ProcessHandle.current().pid()
    val ns = "tvp$pid"
    private val n = (pid % 200 + 20).toInt()
    /** Adres telewizora w przestrzeni nazw. */
    val adres = "10.87.$n.2"
    private val procesy = CopyOnWriteArrayList<Process>()

    init {
        sprzatnijStare()
        ip("netns", "add", ns)
        ip("link", "add", "${ns}a", "type", "veth", "peer", "name", "${ns}b")
        ip("link", "set", "${ns}b", "netns", ns)
        ip("addr", "add", "10.87.$n.1/30", "dev", "${ns}a")
        ip("link", "set", "${ns}a", "up")
        ip("netns", "exec", ns, "ip", "addr", "add", "$adres/30", "dev", "${ns}b")
        ip("netns", "exec", ns, "ip", "link", "set", "${ns}b", "up")
        ip("netns", "exec", ns, "ip", "link", "set", "lo", "up")
    }

    /** Proces zastępczy w przestrzeni nazw i jego wyjście. */
    class Gospodarz(val proces: Process) {
        val linie = CopyOnWriteArrayList<String>()

        /** Czeka na linię z tym tekstem (najwyżej ms); zwraca ją albo null. */
        fun czekajNa(tekst: String, ms: Long = 20_000): String? {
            val koniec = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < koniec) {
                linie.firstOrNull { it.contains(tekst) }?.let { return it }
                Thread.sleep(50)
            }
            return null
        }

        /** Linie z tym tekstem, które zapisał. */
        fun odebral(tekst: String) = linie.filter { it.contains(tekst) }
    }

    /** Startuje klasę zastępczą z stubs/ w przestrzeni nazw, z adresem jako pierwszym argumentem. */
    fun uruchom(klasa: String, vararg arg: String): Gospodarz {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf("ip", "netns", "exec", ns, java, "-cp", System.getProperty("java.class.path"),
            "pl.fendavia.stubs.$klasa", adres) + arg).redirectErrorStream(true).start()
        procesy += p
        val g = Gospodarz(p)
        Thread({
            p.inputStream.bufferedReader().forEachLine { println(it); g.linie += it }
        }, "tv-$klasa").apply { isDaemon = true }.start()
        if (g.czekajNa("słucha") == null) throw AssertionError("$klasa nie wstał: ${g.linie}")
        return g
    }

    override fun close() {
        procesy.forEach { it.destroy(); it.waitFor() }
        ip("netns", "del", ns)
    }

    private fun sprzatnijStare() {
        val lista = ProcessBuilder("ip", "netns", "list").start().inputStream.bufferedReader().readText()
        Regex("^tvp([0-9]+)", RegexOption.MULTILINE).findAll(lista).forEach { m ->
            if (m.value == ns || !File("/proc/${m.groupValues[1]}").exists()) ip("netns", "del", m.value)
        }
    }

    private fun ip(vararg a: String) {
        val p = ProcessBuilder(listOf("ip") + a).redirectErrorStream(true).start()
        val wyjscie = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0 && a[1] != "del") throw IllegalStateException("ip ${a.joinToString(" ")}: $wyjscie")
    }
}
