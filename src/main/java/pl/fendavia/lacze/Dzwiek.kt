/*
 * Parses and builds the JSON exchanged with the computer's audio-output endpoint. lista reads the
 * device list, cialo builds a switch request only for an id from a known list, and zmiana reads
 * the switch reply. Device names pass through czysta and fall back to a fixed label when empty.
 * Parse failures return null instead of throwing.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Wybór wyjścia dźwięku na komputerze: akcja, ścieżka API oraz odczyt
 * listy urządzeń i odpowiedzi przełączenia.
 */
object Dzwiek {
    const val AKCJA = "@wyjscie"
    const val SCIEZKA = "/api/dzwiek"
    /** Największa dopuszczalna długość id urządzenia. */
    const val ID_MAX = 200
    /** Ile urządzeń z listy najwyżej bierzemy. */
    const val MAX_URZADZEN = 40
    /** Pułap długości etykiety urządzenia. */
    const val NAZWA_MAX = 80

    /** Wycina znaki sterujące, przycina brzegi i scala spacje. */
    private fun czysta(s: String): String =
        s.filter { it >= ' ' && it != '\u007F' }.trim().replace(Regex(" +"), " ").take(NAZWA_MAX)

    /** Czyta listę urządzeń z odpowiedzi. `null`, gdy odpowiedź nie ma kształtu
     *  listy; puste, za długie i powtórzone id są pomijane. */
    fun lista(tresc: String?): List<Urzadzenie>? = try {
        val tab = JSONObject(tresc ?: return null).optJSONArray("urzadzenia") ?: return null
        val naWize = ArrayList<Urzadzenie>()
        // Only the first MAX_URZADZEN entries are examined, skipped ones included. The first entry
        // with a given id wins, and an empty array gives an empty list rather than null.
        for (i in 0 until minOf(tab.length(), MAX_URZADZEN)) {
            val o = tab.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            if (id.isEmpty() || id.length > ID_MAX) continue
            if (naWize.any { it.id == id }) continue
            val nazwa = czysta(o.optString("nazwa", "")).ifEmpty { "Urządzenie audio" }
            naWize += Urzadzenie(id, nazwa, o.optBoolean("aktywne", false))
        }
        naWize
    } catch (e: Exception) { null }

    /** Ciało żądania przełączenia albo `null`, gdy id jest nieprawidłowe lub nieznane. */
    fun cialo(id: String, znane: List<Urzadzenie>): JSONObject? {
        if (id.isEmpty() || id.length > ID_MAX) return null
        // The id must appear in znane, for example the last list returned by lista. Otherwise no
        // body is built.
        if (znane.none { it.id == id }) return null
        return JSONObject().put("id", id)
    }

    /** Czyta odpowiedź przełączenia; `null`, gdy nie ma w niej `ok == true`. */
    fun zmiana(tresc: String?): ZmianaWyjscia? { return try {
        val j = JSONObject(tresc ?: return null)
        if (!j.optBoolean("ok", false)) return null
        // glosnosc is null when absent, JSON null or outside 0..100. For example, 42 stays 42 and
        // 150 becomes null.
        ZmianaWyjscia(
            czysta(j.optString("nazwa", "")).ifEmpty { "Urządzenie audio" },
            // Głośność spoza zakresu 0..100 jest pomijana.
            if (j.has("glosnosc") && !j.isNull("glosnosc"))
                j.optInt("glosnosc").takeIf { it in 0..100 } else null,
        )
    } catch (e: Exception) { null } }

    fun dymek(z: ZmianaWyjscia): String = "Teraz: ${z.nazwa}"

    /**
     * Any other code gets the generic message.
     */
    fun opisBledu(kod: Int): String = when (kod) {
        429 -> "Za szybko, poczekaj chwilę"
        503 -> "Komputer nie mógł przełączyć wyjścia dźwięku"
        404 -> "Tego urządzenia już nie ma, odświeżam listę"
        else -> "Nie udało się przełączyć"
    }
}
