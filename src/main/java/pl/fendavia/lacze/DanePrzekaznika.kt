/*
 * Parses TURN relay credentials from a JSON object and returns null unless at least one address
 * and a usable name and password survive validation.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Dane przekaźnika TURN: lista adresów, nazwa użytkownika i hasło.
 */
class DanePrzekaznika(
    val adresy: List<String>,
    val nazwa: String,
    val haslo: String,
) {
    companion object {
        private val NASZE = Regex("turns?:([a-z0-9-]+\\.)+(cloudflare\\.com|przekaznik-a\\.example|przekaznik-b\\.example):.*")

        /**
         * Filtr adresów przekaźnika. Domyślnie przepuszcza tylko adresy pasujące do [NASZE].
         */
        internal var przyjmij: (String) -> Boolean = { NASZE.matches(it) }

        /** Odczytuje dane z JSON; bierze najwyżej 6 adresów, nazwa i hasło muszą mieć 1..512 znaków. */
        fun z(j: JSONObject?): DanePrzekaznika? {
            if (j == null) return null
            val tablica = j.optJSONArray("u") ?: return null
            // Only the first six array entries are examined, and filtering happens afterwards, so
            // a valid seventh address is dropped even when all six before it fail.
            val adresy =
                (0 until minOf(tablica.length(), 6))
                    .map { tablica.optString(it) }
                    .filter { Przekaznik.ADRES.matches(it) && przyjmij(it) }
            val nazwa = j.optString("n")
            val haslo = j.optString("h")
            // One bad field rejects the whole record; e.g. a 513-character name returns null even
            // when the addresses are fine.
            if (adresy.isEmpty() || nazwa.length !in 1..512 || haslo.length !in 1..512) return null
            return DanePrzekaznika(adresy, nazwa, haslo)
        }
    }
}
