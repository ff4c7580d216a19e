/*
 * Turns the JSON from the now-playing endpoint into a TerazGra value and derives what a player
 * card shows: buttons for each service, a display name and title, a progress fraction and a time
 * text. czytaj handles the server response. The other functions take its fields (serwis, graja,
 * poz, dl) and can be called in any order, because the object holds only constant sets and
 * prebuilt buttons. Commands sent back go through cialo, which accepts only POLECENIA names, the
 * same names the media buttons carry in co.
 */
package pl.fendavia.lacze

import org.json.JSONObject

object TerazGraLogika {

    private const val MAX = 120

    /**
     * These are the allowed serwis values; czytaj maps anything else, including a missing field,
     * to "inne".
     */
    val SERWISY = setOf("spotify", "youtube", "netflix", "przegladarka", "inne")

    // słowa rozpoznawane w polu "graja", wspólne z MediaUni
    val GRAJA: List<String> = MediaUni.SLOWA

    val POLECENIA = setOf("pauza", "nast", "poprz", "przod", "tyl")

    const val SCIEZKA = "/api/teraz-gra"
    const val SCIEZKA_GRAJA = "/api/teraz-gra?graja=1"
    const val ODSWIEZ_MS = 2_000L

    /** Przycisk sterowania: ikona i podpis. */
    data class Przycisk(
        val ikona: String,
        val opis: String,
        val co: String? = null,   // polecenie mediów
        val klawisze: List<String> = emptyList(), // skrót klawiaturowy
    )

    /**
     * These shared buttons send a media command through co. The full-screen, subtitle and intro
     * buttons built in przyciski carry keys instead and leave co null.
     */
    private val PAUZA = Przycisk("pause", "Pauza / graj", "pauza")
    private val NAST = Przycisk("skip-forward", "Następny", "nast")
    private val POPRZ = Przycisk("skip-back", "Poprzedni", "poprz")
    private val PRZOD = Przycisk("fast-forward", "10 s do przodu", "przod")
    private val TYL = Przycisk("rewind", "10 s do tyłu", "tyl")

    /**
     * Zestaw przycisków dla serwisu. `duzy = true` daje zestaw
     * rozszerzony.
     */
    fun przyciski(serwis: String, duzy: Boolean): List<Przycisk> = when (serwis) {
        "youtube" -> if (duzy) listOf(
            TYL, PAUZA, PRZOD, NAST,
            Przycisk("maximize", "Pełny ekran", klawisze = listOf("f")),
        ) else listOf(TYL, PAUZA, PRZOD)
        "netflix" -> if (duzy) listOf(
            TYL, PAUZA, PRZOD,
            Przycisk("captions", "Następne napisy", klawisze = listOf("v")),
            Przycisk("chevrons-right", "Pomiń intro", klawisze = listOf("s")),
        ) else listOf(TYL, PAUZA, PRZOD)
        // Spotify, przeglądarka i pozostałe
        else -> if (duzy)
            listOf(POPRZ, TYL, PAUZA, PRZOD, NAST)
        else
            listOf(POPRZ, PAUZA, NAST)
    }

    /** Czytelna nazwa serwisu do karty. */
    fun nazwa(t: TerazGra): String = when (t.serwis) {
        "spotify" -> "Spotify"
        "youtube" -> "YouTube"
        "netflix" -> "Netflix"
        "przegladarka" -> "Przeglądarka"
        else -> t.program.ifBlank { "Odtwarzacz" }
    }

    /** Tytuł do karty: tytuł treści albo nazwa serwisu, gdy brak. */
    fun tytul(t: TerazGra): String = t.tytul.ifBlank { nazwa(t) }

    /**
     * Odczytuje odpowiedź `/api/teraz-gra` **best effort**: nieznane
     * serwisy, brakujące pola i błędy liczbowe dają bezpieczne
     * wartości domyślne, a malformed JSON zwraca `null`.
     */
    fun czytaj(tresc: String): TerazGra? = try {
        val o = JSONObject(tresc)
        // A missing or false jest returns an empty state, so every other field is ignored even
        // when present.
        if (!o.optBoolean("jest", false)) {
            TerazGra(jest = false)
        } else {
            // Each field is cleaned separately. Text loses characters below space and is cut to
            // MAX, or to 30 for program. Numbers outside the range become null. graja keeps only
            // the first 8 entries, drops unknown words and removes repeats, e.g. ["a","a","z"]
            // with only "a" known gives ["a"].
            TerazGra(
                jest = true,
                gra = o.optBoolean("gra", false),
                serwis = o.optString("serwis").takeIf { it in SERWISY } ?: "inne",
                tytul = czytajTekst(o, "tytul"),
                wykonawca = czytajTekst(o, "wykonawca"),
                program = czytajTekst(o, "program").take(30),
                poz = czytajLiczba(o, "poz"),
                dl = czytajLiczba(o, "dl"),
                graja = o.optJSONArray("graja")?.let { a ->
                    (0 until minOf(a.length(), 8))
                        .map { a.optString(it) }
                        .filter { it in GRAJA }
                        .distinct()
                } ?: emptyList(),
            )
        }
    } catch (e: Exception) {
        // Any exception, such as text that is not a JSON object, gives null rather than a partial
        // state.
        null
    }

    /**
     * Drops every character below space, including tabs and newlines, before truncating, so MAX
     * counts only the kept characters.
     */
    private fun czytajTekst(o: JSONObject, k: String): String =
        o.optString(k, "").filter { it >= ' ' }.take(MAX)

    private fun czytajLiczba(o: JSONObject, k: String): Int? {
        // Only a real JSON number is accepted; a numeric string such as "42" or a missing key
        // gives null.
        if (!o.has(k) || o.opt(k) !is Number) return null
        val v = o.getInt(k)
        // odrzuca wartości spoza 0..172800
        return if (v in 0..172800) v else null
    }

    /**
     * Zakładka do otwarcia: pierwsza z [zakladki] obecna w [graja],
     * chyba że [karta] już do nich należy.
     */
    fun kartaWejscia(graja: List<String>, karta: String, zakladki: List<String>): String? {
        // Example: with zakladki ["a","b"] and graja ["b"], karta "x" gives "b", while karta "b"
        // gives null so the current tab stays.
        val suwak = zakladki.filter { it in graja }
        return when {
            suwak.isEmpty() -> null
            karta in suwak -> null // nie przeskakuj między zakładkami
            else -> suwak.first()
        }
    }

    /** Treść żądania polecenia (tylko z allowlisty). */
    fun cialo(co: String): JSONObject? =
        if (co in POLECENIA) JSONObject().put("co", co) else null

    /** Ułamek postępu (0..1) albo null, gdy brak czasu. */
    fun postep(poz: Int?, dl: Int?): Float? {
        // Gives null when either time is unknown or the length is zero or negative, which also
        // avoids dividing by zero. For example, poz 30 and dl 120 give 0.25, and a poz past dl is
        // clamped to 1.
        if (poz == null || dl == null || dl <= 0) return null
        return (poz.toFloat() / dl).coerceIn(0f, 1f)
    }

    /** Czas jako M:SS (albo H:MM:SS). */
    fun czas(s: Int): String =
        if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
}
