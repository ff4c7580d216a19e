/*
 * Turns a JSON state text into an OkienkoPytanie and builds the click frame for one of its
 * buttons. stan needs jest to be true, an Int nr in 1..MAX_NR and 1 to MAX_PRZYCISKOW non-empty
 * labels cleaned by czysty, and any parse exception becomes null. cialoKlik then takes that result
 * and a button index.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/** Odczyt stanu okienka z pytaniem i budowa ramki kliknięcia w jego przycisk. */
object Okienko {
    const val MAX_PRZYCISKOW = 4
    const val MAX_NAPIS = 28
    const val MAX_NR = 1_000_000_000

    /** Usuwa znaki sterujące, znaki zerowej szerokości i znaki kierunku tekstu, przycina i skraca do [max]. */
    private fun czysty(s: String, max: Int): String {
        val sb = StringBuilder()
        for (c in s) if (c.code >= 0x20 && c != 0x7F.toChar() && c !in '\u200B'..'\u200F' && c !in '\u202A'..'\u202E' && c !in '\u2066'..'\u2069') sb.append(c)
        return sb.toString().trim().take(max)
    }

    /** Parsuje stan okienka; null, gdy go nie ma albo dane są niepoprawne. */
    fun stan(tresc: String): OkienkoPytanie? {
        return try {
            val o = JSONObject(tresc)
            val nr = o.opt("nr") as? Int
            val przyc: JSONArray? = o.optJSONArray("przyciski")
            // Only Boolean true passes for jest, so a string "true" is rejected.
            if (o.opt("jest") != true || nr == null || nr !in 1..MAX_NR || przyc == null) return null
            if (przyc.length() !in 1..MAX_PRZYCISKOW) return null
            val pr = ArrayList<String>()
            for (i in 0 until przyc.length()) pr.add(czysty(przyc.opt(i) as? String ?: "", MAX_NAPIS))
            // Non-string entries were turned into empty labels, so one bad entry rejects the whole
            // state.
            for (p in pr) if (p.isEmpty()) return null
            val proc = czysty(o.opt("program") as? String ?: "", 40).ifEmpty { "Program" }
            // indeks przycisku domyślnego spoza listy przycisków oznacza brak (-1)
            val glowny = (o.opt("glowny") as? Int)?.let { if (it in 0 until pr.size) it else null } ?: -1
            OkienkoPytanie(nr, proc, pr, glowny)
        } catch (_: Exception) { null }
    }

    /** Ramka kliknięcia przycisku o indeksie [ktory]; null, gdy indeks jest poza listą przycisków. */
    fun cialoKlik(p: OkienkoPytanie, ktory: Int): JSONObject? {
        if (ktory !in p.przyciski.indices) return null
        return JSONObject().put("nr", p.nr).put("ktory", ktory)
    }
}
