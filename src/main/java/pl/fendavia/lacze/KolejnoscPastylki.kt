/*
 * Keeps the order of strip pills as a list of ids with a fixed "#" clip marker, using pure
 * functions that take a visibility predicate from the caller. przesun and widok use the same
 * predicate, so a move skips exactly the pills that widok leaves out. czytaj rebuilds the list
 * from a "|"-joined string, checking it against the known ids and a default layout.
 */
package pl.fendavia.lacze

/**
 * Kolejność pastylek paska - trzymana jako id pastylek, z oddzielnym
 * blokiem spinacza "#". Bez żadnej wiedzy o Androidzie (filtry jako
 * czyste funkcje).
 */
object KolejnoscPastylki {

    /** Pozycja spinacza - stały punkt, nie element. */
    const val BLOK = "#"

    /**
     * Przestawia pastylkę o jeden krok: kierunek > 0 naprzód, < 0 wstecz.
     * Krok przeskakuje pozycje niewidoczne w bieżącym widoku i zamienia
     * pastylkę z pierwszą widoczną albo ze spinaczem. Spinacza się nie
     * przestawia. Lista bez zmian, gdy ruch nie ma dokąd.
     */
    fun przesun(
        lista: List<String>,
        id: String,
        kierunek: Int,
        widoczne: (String) -> Boolean,
    ): List<String> {
        // A zero direction, or an attempt to move the clip itself, returns the same list instance.
        if (id == BLOK || kierunek == 0) return lista
        val poz = lista.indexOf(id)
        if (poz < 0) return lista
        val krok = if (kierunek > 0) 1 else -1
        var dokad = poz + krok
        // The scan stops at the clip or at the first visible id. For example, in [a, b, #, c] with
        // b hidden, moving a forward stops at "#" and gives [#, b, a, c], so b stays in place.
        while (dokad in lista.indices && lista[dokad] != BLOK && !widoczne(lista[dokad])) dokad += krok
        // Running off either end means there is nowhere to go, so the list is left as it is.
        if (dokad !in lista.indices) return lista
        // The swap is done on a copy, so the caller's list is never modified.
        return lista.toMutableList().also {
            it[poz] = it[dokad]
            it[dokad] = id
        }
    }

    /**
     * Pastylki do narysowania w bieżącym widoku - spinacz zawsze, reszta
     * wedle filtra.
     */
    fun widok(lista: List<String>, widoczne: (String) -> Boolean): List<String> =
        lista.filter { it == BLOK || widoczne(it) }

    /**
     * Wczytuje zapisaną postać listy ("|" między id). Spinacz zostaje,
     * id nieznane i powtórzone wypadają. Bez spinacza - układ domyślny.
     * Znane id, których brak w zapisie, trafiają przed spinacz, gdy tak
     * stoją w układzie domyślnym, inaczej przed [ostatni] (gdy ten
     * zamyka listę) albo na koniec.
     */
    fun czytaj(
        zapisane: String?,
        znane: List<String>,
        domyslna: List<String>,
        ostatni: String = "wiecej",
    ): List<String> {
        // Unknown ids are dropped, and distinct keeps only the first occurrence of a repeated id
        // or of "#".
        val plan = (zapisane ?: "").split('|')
            .filter { it == BLOK || it in znane }
            .distinct()
            .toMutableList()
        // Without a clip the saved value is ignored completely, and domyslna is returned as given,
        // without filtering by znane.
        if (BLOK !in plan) return domyslna
        for (id in znane) {
            if (id in plan) continue
            // If the default has no "#", pozTam is -1, the range below is empty, and no missing id
            // is placed before the clip.
            val pozTam = domyslna.indexOf(BLOK)
            val domTen = domyslna.indexOf(id)
            // Example: with domyslna [x, #, y] and x missing from the saved list, x is inserted
            // directly before "#" in plan.
            if (domTen in 0 until pozTam) {
                plan.add(plan.indexOf(BLOK), id)
            } else if (plan.lastOrNull() == ostatni) {
                // This keeps ostatni as the last entry. Missing ids are added in the order of
                // znane.
                plan.add(plan.size - 1, id)
            } else {
                plan.add(id)
            }
        }
        return plan
    }
}
