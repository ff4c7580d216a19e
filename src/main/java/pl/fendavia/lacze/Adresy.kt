package pl.fendavia.lacze

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Walidacja adresów domowych (host[:port] w sieci lokalnej) i adresów tunelu. */
class Adresy(private val test: TunelTestowy? = null) {

    internal val testowy: Boolean get() = test != null

    /** Czysty host[:port] (opcjonalnie z prefiksem http://) → znormalizowane "http://host:port"
     *  albo null. Przyjmuje wyłącznie adresy domowe: nazwy lokalne i prywatne IP; bez podanego
     *  portu używany jest 8765. Adres IPv6 jest zwracany w nawiasach. */
    fun dom(wpis: String): String? {
        var s = wpis.trim()
        if (s.length > 300) return null
        if (s.startsWith("http://", ignoreCase = true)) s = s.substring(7)
        if (s.endsWith("/")) s = s.dropLast(1)
        if (s.isEmpty()) return null
        // Characters that would add a path, query, fragment, user info, percent sign or backslash
        // are rejected outright, so only host and port can remain.
        if (s.any { it == '/' || it == '?' || it == '#' || it == '@' || it == '%' || it == '\\' || it.isWhitespace() }) return null
        // "[v6]" lub "[v6]:port"; w przeciwnym razie "host" lub "host:port"
        val (host, port) = if (s.startsWith("[")) {
            val k = s.indexOf(']'); if (k < 0) return null
            val v6 = s.substring(1, k).lowercase(); val r = s.substring(k + 1)
            // After the closing bracket only nothing or :port may follow; a trailing colon with no
            // digits returns null.
            val p = if (r.isNotEmpty()) { if (!r.startsWith(":")) return null; r.substring(1).ifEmpty { return null } } else ""
            if (!IPV6.matches(v6)) return null
            v6 to p
        } else {
            val c = s.split(":")
            // More than one colon outside brackets, as in an unbracketed IPv6 literal, is refused.
            if (c.size > 2) return null
            (c[0].lowercase() to (if (c.size == 2) c[1].ifEmpty { return null } else ""))
                .let { (h, p) -> if (HOST.matches(h)) h to p else return null }
        }
        val puste = port.isEmpty()
        val porcik = if (puste) 8765 else {
            if (!PORT.matches(port)) return null
            port.toInt()
        }
        // The default 8765 skips the range check; an explicit 0 or 99999 fails it, since PORT
        // allows up to five digits.
        if (!puste && porcik !in 1..65535) return null
        if (!hostDomowy(host)) return null
        // loopback dozwolony tylko w trybie testowym
        if (test == null && petla(host)) return null
        return "http://${if (host.contains(':')) "[$host]" else host}:$porcik"
    }

    /** Jak [dom], ale tylko dla adresu z hostem IPv4. */
    fun domIp(wpis: String): String? =
        dom(wpis)?.takeIf { IPV4.matches(it.removePrefix("http://").substringBeforeLast(":")) }

    /** Czy adres jest już w postaci znormalizowanej przez [dom]. */
    fun domOk(adres: String): Boolean = dom(adres) == adres

    /** Adres tunelu: tylko https w dozwolonej domenie (albo adres tunelu testowego). */
    fun tunel(adres: String): String? {
        val s = adres.trim()
        // In test mode the exact test address bypasses the domain rule and is returned without
        // lower-casing.
        if (test != null && s == test.adres) return s
        return if (s.length <= 255 && TUNEL.matches(s)) s.lowercase() else null
    }

    /**
     * Without a test tunnel the fixed ODBIORNIK is used; a test tunnel with no receiver falls back
     * to a local port-9 address.
     */
    internal fun odbiornik(): String = if (test == null) ODBIORNIK else test.odbiornik ?: "http://127.0.0.1:9"

    /** Fizyczny adres tunelu — testowy mapuje adres tunelu na adres, z którym faktycznie się łączy. */
    internal fun fizyczny(tunel: String): String = if (test != null && tunel == test.adres) test.polaczZ else tunel

    companion object {
        const val ODBIORNIK = "https://api.receiver.example"
        private val HOST = Regex("^[a-z0-9.-]{1,253}$")
        private val IPV6 = Regex("^[0-9a-f:]{2,39}$")
        private val PORT = Regex("^[0-9]{1,5}$")
        private val IPV4 = Regex("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")
        private val SAME_CYFRY = Regex("^[0-9.]+$")
        private val NAZWA = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*$")
        private val KONCOWKI = listOf(".ts.net", ".local", ".lan", ".home.arpa", ".localhost")
        private val TUNEL = Regex(
            "^https://[a-z0-9-]{1,63}(\\.[a-z0-9-]{1,63})*\\.tunnel\\.example$",
            RegexOption.IGNORE_CASE,
        )

        /** Domowy = prywatny adres IP albo nazwa lokalna: bez kropki lub z jedną z [KONCOWKI].
         *  Nazwa musi zawierać literę; adresy IPv4 tylko w ścisłej postaci dziesiętnej. */
        fun hostDomowy(h: String): Boolean {
            if (SAME_CYFRY.matches(h)) {
                if (!IPV4.matches(h)) return false
                val oct = h.split(".")
                // odrzuca oktety z wiodącym zerem (zapis ósemkowy) i większe niż 255
                if (oct.any { it.length > 1 && it.startsWith("0") || it.toInt() > 255 }) return false
                // The address is built straight from the octet bytes, so no name lookup happens
                // for IPv4.
                return prywatny(InetAddress.getByAddress(ByteArray(4) { oct[it].toInt().toByte() }))
            }
            if (h.contains(':')) {
                if (!IPV6.matches(h)) return false
                // Brackets make getByName parse the text as an IPv6 literal; any parse failure
                // rejects the host.
                val a = try { InetAddress.getByName("[$h]") } catch (_: Exception) { return false }
                return prywatny(a)
            }
            // A name must contain a letter and must not start with 0x, so hex-like forms such as
            // 0x7f000001 are refused.
            if (!NAZWA.matches(h) || h.startsWith("0x") || h.none { it in 'a'..'z' }) return false
            // A dotted name counts as home only with a listed suffix, so nas.lan passes and
            // nas.example.com fails, while single-label names like nas always pass.
            return if (h.contains('.')) KONCOWKI.any { h.endsWith(it) } else true
        }

        /** Czy host wskazuje na to samo urządzenie (loopback); błąd parsowania liczy się jako loopback. */
        fun petla(h: String): Boolean {
            if (h == "localhost" || h.endsWith(".localhost")) return true
            // Other names return false without resolution; only numeric and IPv6 literals are
            // parsed.
            if (!SAME_CYFRY.matches(h) && !h.contains(':')) return false
            return try { InetAddress.getByName(if (h.contains(':')) "[$h]" else h).isLoopbackAddress }
            catch (_: Exception) { true }
        }

        fun prywatny(a: InetAddress): Boolean {
            val b = a.address
            if (a is Inet4Address) {
                // Octets are masked with 0xFF because Kotlin bytes are signed; 192 is stored as
                // -64.
                val (o0, o1) = (b[0].toInt() and 0xFF) to (b[1].toInt() and 0xFF)
                // Accepts 10/8, 172.16/12, 192.168/16, loopback 127/8, link-local 169.254/16 and
                // 100.64/10.
                return o0 == 10 || o0 == 127 || (o0 == 172 && o1 in 16..31) || (o0 == 192 && o1 == 168) ||
                    (o0 == 169 && o1 == 254) || (o0 == 100 && o1 in 64..127)  // CGNAT
            }
            if (a is Inet6Address) {
                if (a.isLoopbackAddress) return true
                val b0 = b[0].toInt(); val b1 = b[1].toInt()
                // fc00::/7 (unique local) lub fe80::/10 (link-local)
                return (b0 and 0xFE) == 0xFC || (b0 and 0xFF) == 0xFE && (b1 and 0xC0) == 0x80
            }
            return false
        }
    }
}
