/*
 * Keeps bookmarks as name/URL pairs, each URL checked by AdresStrony.ok and the list capped at
 * MAX. zapis writes a JSON array of objects with "n" and "u", which zZapisu reads back.
 */
package pl.fendavia.lacze

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ulubione adresy przeglądarki; najświeższe wejście ląduje na końcu listy.
 */
class Ulubione(var lista: List<Pair<String, String>> = DOMYSLNE) {
    /**
     * Dodaje adres na koniec listy; false, gdy adres jest niepoprawny.
     */
    fun dodaj(nazwa: String, url: String): Boolean {
        val u = AdresStrony.ok(url) ?: return false
        // A blank name becomes the host of the checked URL, or the URL itself if it has no host,
        // cut to 40 characters.
        val tytul = nazwa.trim().ifEmpty { URI(u).host ?: u }.take(40)
        // Najnowsze jako ostatnie, ale bez duplikatu: znany adres przechodzi na koniec listy.
        val zaktualizowane = (lista.filter { it.second != u } + (tytul to u)).takeLast(MAX)
        lista = zaktualizowane
        return true
    }

    fun usun(url: String) {
        // Removal needs an exact match with the stored URL.
        lista = lista.filterNot { it.second == url }
    }

    fun zapis(): String = JSONArray().apply {
        lista.forEach { (n, u) -> put(JSONObject().put("n", n).put("u", u)) }
    }.toString()

    companion object {
        const val MAX = 24

        val DOMYSLNE = listOf(
            "YouTube" to "https://www.youtube.com/",
            "Google" to "https://www.google.com/",
            "Wikipedia" to "https://pl.wikipedia.org/",
        )

        fun zZapisu(json: String?): Ulubione {
            if (json.isNullOrEmpty()) return Ulubione()
            return try {
                val arr = JSONArray(json)
                // Only the first MAX array slots are read, and skipped entries shorten the result.
                Ulubione((0 until minOf(arr.length(), MAX)).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val u = AdresStrony.ok(o.optString("u", "")) ?: return@mapNotNull null
                    // A missing name here becomes the URL, not its host.
                    val n = o.optString("n", "").trim().take(40).ifEmpty { u }
                    n to u
                })
            } catch (e: Exception) {
                // Any parse failure yields the default list.
                Ulubione()
            }
        }
    }
}
