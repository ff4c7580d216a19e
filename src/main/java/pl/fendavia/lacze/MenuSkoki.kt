/*
 * Builds an immutable jump-menu state from a JSON packet and derives changed copies from short
 * change codes. The companion's z reads each nested array through lista, turns entries into
 * jumpers with osoba and clamps every index. This keeps wybrany inside zawodnicy, which po
 * preserves when the selection changes.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stan menu skokow odczytany z paczki JSON.
 */
data class MenuSkoki(
    /** Numer ekranu menu, 0..2. */
    val ekran: Int,
    /** Wybrana skocznia. */
    val skocznia: Int,
    /** Indeks wybranego zawodnika w [zawodnicy]. */
    val wybrany: Int,
    /** Lista zawodnikow, nigdy pusta przy odczycie z JSON. */
    val zawodnicy: List<SkoczekSkoki>,
    /** Pierwsza pozycja tablicy "k" rowna 1. */
    val moja: Boolean,
    /** Zawodnik zapisany w tablicy "k". */
    val kto: SkoczekSkoki,
    /** Trzy rekordy z tablicy "r". */
    val rekordy: List<Int>,
    /** Pary zawodnik - wynik z tablicy "l". */
    val wyniki: List<Pair<SkoczekSkoki, Int>>
) {
    /** Zwraca stan po zmianie o kodzie [kod] na wartosc [w]; nieznany kod nic nie zmienia. */
    fun po(kod: String, w: Int): MenuSkoki = when (kod) {
        "sk" -> copy(skocznia = w)
        "wz" -> copy(wybrany = w.coerceIn(zawodnicy.indices))
        "ko" -> copy(zawodnicy = zawodnicy.mapIndexed { i, s ->
            if (i == wybrany) s.copy(s.component1(), w) else s
        })
        else -> this
    }

    companion object {
        /**
         * null, gdy paczka jest bledna albo lista zawodnikow jest pusta.
         */
        fun z(j: JSONObject): MenuSkoki? = runCatching {
            val zawodnicy = j.lista("z").map(::osoba)
            // This return leaves z itself, because runCatching is inline, so an empty list yields
            // null without building anything.
            if (zawodnicy.isEmpty()) return null
            // Index 0 holds the flag; osoba then reads the name at index 1 and the number at index
            // 2.
            val k = j.getJSONArray("k")
            // A missing key or a wrong type throws here, and runCatching turns it into null. A
            // short "r" array only gives 0 for the absent slots, because it is read with optInt.
            MenuSkoki(
                ekran = j.getInt("e").coerceIn(0, 2),
                skocznia = j.getInt("sk").coerceIn(0, 2),
                wybrany = j.getInt("wz").coerceIn(zawodnicy.indices),
                zawodnicy,
                moja = k.getInt(0) == 1,
                kto = osoba(k, 1),
                rekordy = j.getJSONArray("r").let { r -> (0 until 3).map { r.optInt(it) } },
                wyniki = j.lista("l").map { Pair(osoba(it), it.getInt(2)) }
            )
        }.getOrNull()

        /**
         * The name is cut to 12 characters and the number is clamped, so 15 becomes 9 and -3
         * becomes 0.
         */
        private fun osoba(a: JSONArray, i: Int = 0) =
            SkoczekSkoki(a.getString(i).take(12), a.getInt(i + 1).coerceIn(0, 9))

        // Kazdy element tablicy pod kluczem [klucz] jako JSONArray.
        private fun JSONObject.lista(klucz: String): List<JSONArray> {
            // Every element must itself be an array, or getJSONArray throws and z returns null.
            val t = getJSONArray(klucz)
            return List(t.length()) { t.getJSONArray(it) }
        }
    }
}
