/*
 * Parses clipboard history entries out of a JSON object, builds the JSON body for an action on one
 * entry or on the whole history, shortens entry text for labels and turns status codes into
 * messages. odczytaj and cialo both check ids with ID_OK, so any id accepted when reading is also
 * accepted when sending an action back.
 */
package pl.fendavia.lacze

import org.json.JSONObject

// Historia schowka: odczyt listy wpisów z odpowiedzi, ciało żądania akcji,
// skrót tekstu do etykiety i opis błędu.
object HistoriaSchowka {
    const val MAX_WPISOW = 25
    const val MAX_TEKST = 20_000

    const val SCIEZKA = "/api/clipboard/historia"

    /**
     * Exactly twelve lowercase hex characters, because the pattern is anchored at both ends;
     * uppercase hex or any other length fails.
     */
    val ID_OK = Regex("^[0-9a-f]{12}$")

    data class Wpis(val id: String, val tekst: String, val czas: Double)

    // Wyciąga do MAX_WPISOW wpisów z tablicy "wpisy". Pomija wpisy bez id lub tekstu,
    // z niepoprawnym id albo z pustym tekstem; tekst przycina do MAX_TEKST znaków.
    fun odczytaj(json: JSONObject?): List<Wpis> {
        // A null object, or a "wpisy" key that is missing or not an array, gives an empty list
        // instead of an error.
        val tablica = json?.optJSONArray("wpisy") ?: return emptyList()
        val lista = ArrayList<Wpis>()
        // Only the first MAX_WPISOW slots are looked at, so skipped items still use up the limit:
        // 25 slots with 3 invalid items give 22 entries, and later items are never read.
        for (i in 0 until minOf(tablica.length(), MAX_WPISOW)) {
            val o = tablica.optJSONObject(i) ?: continue
            // as? String rejects numbers and nested objects, so an id sent as a number is skipped
            // rather than converted.
            val id = o.opt("id") as? String ?: continue
            val tekst = o.opt("tekst") as? String ?: continue
            if (!ID_OK.matches(id) || tekst.isEmpty()) continue
            // optDouble returns 0.0 for a missing or non-numeric time, and a value that parses to
            // NaN is also mapped to 0.0.
            lista.add(Wpis(id, tekst.take(MAX_TEKST), o.optDouble("czas", 0.0).let { if (it.isNaN()) 0.0 else it }))
        }
        return lista
    }

    private val AKCJE = setOf("komputer", "usun", "wyczysc")

    // Ciało żądania akcji. null = nieznana akcja albo brak poprawnego id;
    // "wyczysc" idzie bez id.
    fun cialo(akcja: String, id: String? = null): JSONObject? {
        if (akcja !in AKCJE) return null
        val o = JSONObject().put("akcja", akcja)
        // Clearing has no id, so it returns before the id check; the other two actions need an id
        // that passes ID_OK.
        if (akcja == "wyczysc") return o
        if (id == null || !ID_OK.matches(id)) return null
        return o.put("id", id)
    }

    // Pierwsza niepusta linia, przycięta; dłuższa niż max kończy się wielokropkiem.
    fun pierwszaLinia(tekst: String, max: Int = 60): String {
        val s = tekst.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        // Example: a 70-character line with max 60 becomes 60 characters plus the ellipsis, 61 in
        // all. Blank input gives an empty string.
        return if (s.length > max) s.take(max) + "…" else s
    }

    fun opisBledu(kod: Int): String = when (kod) {
        404 -> "Tego wpisu już nie ma"
        429 -> "Za często, poczekaj chwilę"
        else -> "Nie udało się (komputer nie odpowiada?)"
    }
}
