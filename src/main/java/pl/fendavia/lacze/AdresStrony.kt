/*
 * Validates page addresses and turns address-bar text into a URL; every path ends in ok, so any
 * result is an http or https URI with a host and at most MAX characters, and a search URL that
 * grows past MAX when encoded is dropped as null.
 */
package pl.fendavia.lacze

import java.net.IDN
import java.net.URI
import java.net.URLEncoder

/** Walidacja adresu strony oraz zamiana wpisu z paska na URL: http/https przechodzą walidację,
 *  goły `host[:port]` dostaje prefiks `https://`, wpis z inną schemą jest odrzucany,
 *  a reszta trafia do wyszukiwarki. */
object AdresStrony {

    const val MAX = 2000

    /** Zwraca adres, gdy jest poprawnym adresem http/https z hostem, albo null. */
    fun ok(url: String): String? {
        if (url.isEmpty() || url.length > MAX) return null
        // spacje i znaki sterujące są niedozwolone
        if (url.any { it.code <= 0x20 || it.code == 0x7F }) return null
        return try {
            val u = URI(url)
            val scheme = u.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            if (u.host.isNullOrEmpty()) return null
            url
        } catch (_: Exception) {
            null
        }
    }

    fun zWpisu(wpis: String): String? {
        val w = wpis.trim()
        if (w.isEmpty() || w.length > MAX) return null
        // For example.com:8080 this captures example.com as a scheme, which is why the later
        // checks handle host:port shapes separately.
        val scheme = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):").find(w)?.groupValues?.get(1)?.lowercase()
        if (scheme == "http" || scheme == "https") return ok(w)
        // nazwa hosta z kropką, opcjonalnie z portem i ścieżką, bez spacji
        if (!w.any { it == ' ' } &&
            w.matches(Regex("""^[\p{L}0-9-]+(\.[\p{L}0-9-]+)+(:[0-9]{1,5})?(/.*)?$"""))
        ) return ok("https://${hostAscii(w)}")
        // inna schema bez spacji (poza postacią host:port) nie jest zapytaniem
        if (scheme != null && !w.any { it == ' ' } && w.contains(":") &&
            !w.matches(Regex("""^[^:]+:[0-9]{1,5}(/.*)?$"""))
        ) return null
        // Anything left, such as words with spaces, becomes a Google search with the text
        // URL-encoded as UTF-8.
        return ok("https://www.google.com/search?q=${URLEncoder.encode(w, "UTF-8")}")
    }

    /** Zamienia nazwę hosta na postać ASCII (IDN); przy błędzie zwraca wpis bez zmian. */
    private fun hostAscii(w: String): String {
        val host = w.substringBefore('/').substringBefore(':')
        return try {
            IDN.toASCII(host) + w.substring(host.length)
        } catch (_: IllegalArgumentException) {
            w
        }
    }
}
