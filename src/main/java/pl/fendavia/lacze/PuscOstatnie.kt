/*
 * Keeps a newest-first history of service-and-query pairs, capped at max, and saves it as a JSON
 * array of two-element arrays. dodaj and wczytaj both normalize entries through PuscLogika and
 * allow only one entry per service and case-insensitive query.
 */
package pl.fendavia.lacze

import org.json.JSONArray

internal class PuscOstatnie(val max: Int = MAX) {

    companion object {
        const val MAX = 10
    }

    data class Poz(val serwis: String, val q: String)

    private val lista = ArrayList<Poz>()

    val pozycje: List<Poz> get() = lista.toList()

    fun dodaj(serwis: String, q: String): Boolean {
        val haslo = PuscLogika.haslo(q) ?: return false
        val sr = PuscLogika.serwisOk(serwis)
        /**
         * Removing a case-insensitive match first moves a repeated query to the front instead of
         * listing it twice.
         */
        lista.removeAll { it.serwis == sr && it.q.equals(haslo, ignoreCase = true) }
        lista.add(0, Poz(sr, haslo))
        /**
         * With max 10, an eleventh distinct entry pushes the oldest one off the tail.
         */
        while (lista.size > max) lista.removeAt(lista.size - 1)
        return true
    }

    fun wyczysc() {
        lista.clear()
    }

    fun zapis(): String {
        val tab = JSONArray()
        for (p in lista) tab.put(JSONArray().put(p.serwis).put(p.q))
        return tab.toString()
    }

    fun wczytaj(raw: String?) {
        lista.clear()
        if (raw.isNullOrEmpty()) return
        try {
            val tab = JSONArray(raw)
            for (i in 0 until tab.length()) {
                if (lista.size >= max) break
                val rec = tab.optJSONArray(i) ?: continue
                val sr = rec.optString(0, "").takeIf(PuscLogika.SERWISY::contains) ?: continue
                val haslo = PuscLogika.haslo(rec.optString(1, "")) ?: continue
                if (lista.none { it.serwis == sr && it.q.equals(haslo, ignoreCase = true) })
                    lista.add(Poz(sr, haslo))
            }
        } catch (_: Exception) {
            // Malformed JSON discards anything already loaded and leaves an empty history.
            lista.clear()
        }
    }
}
