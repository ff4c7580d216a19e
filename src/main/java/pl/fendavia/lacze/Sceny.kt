/*
 * Rules and storage for scenes: a scene opens up to MAX_POZYCJI programs from the computer's
 * "Otwórz" list, one every ODSTEP_MS, and sets sliders at once. zapisz and dodajPozycje return
 * null when the result would break a limit, leaving the caller's list as it was. naTekst writes a
 * JSON array that zTekstu reads back, dropping whatever ok rejects.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

object Sceny {
    const val MAX_SCEN = 12
    const val MAX_POZYCJI = 8
    const val MAX_NAZWA = 30

    /** Odstęp między kolejnymi otwarciami programów sceny. */
    const val ODSTEP_MS = 800L

    /** Id sceny: „s” i do 12 małych liter lub cyfr. */
    val ID_OK = Regex("^s[0-9a-z]{1,12}$")

    /** Krok planu; [poMs] liczone od startu sceny. */
    sealed class Krok {
        abstract val poMs: Long

        data class Otworz(val id: String, override val poMs: Long) : Krok()
        data class Ustaw(val cel: String, val wartosc: Int, override val poMs: Long = 0L) : Krok()
    }

    /** Kroki do wykonania i liczba pozycji sceny, których nie ma na liście komputera. */
    data class Plan(val kroki: List<Krok>, val pominiete: Int)

    /** Czy scena mieści się w limitach: nazwa, 0..8 różnych pozycji, znane gałki, coś do zrobienia. */
    fun ok(s: Scena): Boolean =
        ID_OK.matches(s.id) &&
            s.nazwa.isNotBlank() && s.nazwa.length <= MAX_NAZWA &&
            s.pozycje.size <= MAX_POZYCJI && s.pozycje.distinct().size == s.pozycje.size &&
            s.pozycje.all(Otworz.ID_OK::matches) &&
            s.suwaki.all { (cel, w) -> cel in Power.GALKI && w in 0..100 } &&
            (s.pozycje.isNotEmpty() || s.suwaki.isNotEmpty())

    /** Lista z zapisaną sceną (ta sama id = podmiana w miejscu); null, gdy scena zła albo scen już 12. */
    fun zapisz(lista: List<Scena>, s: Scena): List<Scena>? {
        val czysta = s.copy(nazwa = s.nazwa.trim())
        if (!ok(czysta)) return null
        val i = lista.indexOfFirst { it.id == czysta.id }
        if (i >= 0) return lista.toMutableList().also { it[i] = czysta }
        if (lista.size >= MAX_SCEN) return null
        return lista + czysta
    }

    fun usun(lista: List<Scena>, id: String): List<Scena> = lista.filterNot { it.id == id }

    /** Scena z dopisanym programem; bez zmian, gdy już w niej jest; null, gdy jest pełna. */
    fun dodajPozycje(s: Scena, id: String): Scena? = when {
        id in s.pozycje -> s
        s.pozycje.size >= MAX_POZYCJI -> null
        else -> s.copy(pozycje = s.pozycje + id)
    }

    /** Nowe id spoza [zajete], wyprowadzone z [ziarno]. */
    fun noweId(zajete: List<String>, ziarno: Long): String =
        // 40 bits give at most 8 base-36 characters; a taken id moves on to the next number.
        generateSequence(ziarno and 0xFF_FFFF_FFFFL) { (it + 1) and 0xFF_FFFF_FFFFL }
            .map { "s" + it.toString(36) }
            .first { it !in zajete }

    /**
     * Suwaki idą od razu, potem programy obecne w [aktywne], co [ODSTEP_MS] w kolejności sceny.
     * Pozycje spoza [aktywne] są pomijane i liczone.
     */
    fun plan(s: Scena, aktywne: Set<String>): Plan {
        val sa = s.pozycje.filter { it in aktywne }
        val kroki = s.suwaki.map { (cel, w) -> Krok.Ustaw(cel, w) } +
            sa.mapIndexed { i, id -> Krok.Otworz(id, i * ODSTEP_MS) }
        return Plan(kroki, s.pozycje.size - sa.size)
    }

    fun naTekst(lista: List<Scena>): String = JSONArray().apply {
        for (s in lista) put(
            JSONObject().put("id", s.id).put("n", s.nazwa)
                .put("p", JSONArray(s.pozycje)).put("s", JSONObject(s.suwaki)),
        )
    }.toString()

    /** Sceny z zapisu; zły tekst daje pustą listę, złe sceny i powtórzone id wypadają. */
    fun zTekstu(tekst: String?): List<Scena> {
        if (tekst.isNullOrEmpty()) return emptyList()
        return try {
            val a = JSONArray(tekst)
            val wynik = ArrayList<Scena>()
            for (i in 0 until a.length()) {
                if (wynik.size >= MAX_SCEN) break
                val o = a.optJSONObject(i) ?: continue
                val p = o.optJSONArray("p") ?: JSONArray()
                val su = o.optJSONObject("s") ?: JSONObject()
                val s = Scena(
                    id = o.optString("id"),
                    nazwa = o.optString("n"),
                    pozycje = (0 until p.length()).map { p.optString(it) },
                    suwaki = su.keys().asSequence().associateWith { su.optInt(it, -1) },
                )
                if (ok(s) && wynik.none { it.id == s.id }) wynik += s
            }
            wynik
        } catch (e: Exception) {
            emptyList()
        }
    }
}
