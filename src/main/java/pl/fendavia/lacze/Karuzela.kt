/*
 * Cycles through stops that KolorProgramu.przystanki builds from loose windows and screen groups,
 * and keeps the queue and the current position between calls. When the queue is fresh, przystanek
 * reuses it and only removes stops whose windows are gone. Otherwise it rebuilds the queue and
 * finds the top window in it. Each successful step records the time from the injected clock, which
 * keeps the queue fresh. lista and kropki return a queue for display without changing any state,
 * although kropki reports the stored queue while it is fresh.
 */
package pl.fendavia.lacze

// Przełączanie okien w kółko. Kolejka przystanków jest pamiętana, dopóki ostatni krok
// był nie dawniej niż swiezoscMs temu; potem liczy się ją od nowa.
class Karuzela(
    private val zegar: () -> Long,
    private val swiezoscMs: Long = 4_000L
) {
    /**
     * Only przystanek writes kolejka, nr, ostatnio and byla. byla stays false until the first
     * step, so an early clock value close to the initial ostatnio of 0 cannot make an empty queue
     * look fresh.
     */
    private var kolejka: List<Przystanek> = emptyList()
    private var nr = 0
    private var ostatnio = 0L
    private var byla = false

    private fun swieza(): Boolean = byla && zegar() - ostatnio <= swiezoscMs

    // Indeks przystanku z oknem na wierzchu: najpierw po oknie, potem po id; -1 gdy brak.
    private fun miejsce(kolejka: List<Przystanek>, nw: NaWierzchu?): Int {
        if (nw == null) return -1
        // A match on the window comes first, so an id match only counts when no stop holds an
        // equal okno.
        val idx = kolejka.indexOfFirst { p -> p.okna.any { it.okno == nw.okno } }
        if (idx >= 0) return idx
        if (nw.id != null) {
            // The return inside forEachIndexed leaves miejsce itself, because the lambda is
            // inlined.
            kolejka.forEachIndexed { i, p ->
                if (p.okna.any { it.id == nw.id }) return i
            }
        }
        return -1
    }

    // Gdy okno na wierzchu nie leży na żadnym ekranie, a ma co najmniej dwa okna razem,
    // te okna stają się pierwszym ekranem, a ekrany z którymkolwiek z nich odpadają.
    private fun zEkranemNaWierzchu(
        ekrany: List<List<OtwOkno>>,
        nw: NaWierzchu?
    ): List<List<OtwOkno>> {
        if (nw == null || nw.razem.size < 2) return ekrany
        // If the top window is already on some screen, the screen list is returned unchanged.
        if (ekrany.any { ekran -> ekran.any { it.okno == nw.okno } }) return ekrany
        // Example: top window B, razem [A, B] and screens [[A, C], [D]] give [[A, B], [D]].
        return listOf(nw.razem) + ekrany.filterNot { ekran ->
            ekran.any { e -> nw.razem.any { it.okno == e.okno } }
        }
    }

    /**
     * A variant with windows only: no screen groups are passed, and only the OtwOkno of the chosen
     * stop is returned.
     */
    fun krok(okna: List<OtwOkno>, naWierzchu: NaWierzchu?, kierunek: Int): OtwOkno? =
        przystanek(okna, emptyList(), naWierzchu, kierunek)?.okno

    // Następny przystanek w kierunku (> 0 naprzód, inaczej wstecz); null gdy nie ma dokąd.
    fun przystanek(
        okna: List<OtwOkno>,
        ekrany: List<List<OtwOkno>>,
        naWierzchu: NaWierzchu?,
        kierunek: Int
    ): Przystanek? {
        val swieza = swieza()
        if (swieza) {
            // Świeża kolejka: tylko usuwa przystanki, których okien już nie ma.
            val id = (okna.map { it.okno } +
                ekrany.flatten().map { it.okno }).toHashSet()
            val byl = kolejka.getOrNull(nr)
            kolejka = kolejka.filter { it.okno.okno in id }
            // indexOf relies on Przystanek equality. If the previous stop was removed, or there
            // was none, nr is only clamped; on an empty queue it becomes 0, and the size check
            // below then returns null.
            val znow = kolejka.indexOf(byl)
            nr = if (znow >= 0) znow else nr.coerceIn(0, maxOf(0, kolejka.size - 1))
        } else {
            kolejka = KolorProgramu.przystanki(okna, zEkranemNaWierzchu(ekrany, naWierzchu))
            nr = miejsce(kolejka, naWierzchu)
            if (nr < 0) {
                if (kolejka.isEmpty()) return null
                // Bez okna na wierzchu start od skraju w danym kierunku.
                nr = if (kierunek <= 0) kolejka.size - 1 else 0
                // Landing on the edge counts as a step: freshness is set, so the next call moves
                // on from there. Example: direction -1 with 4 stops selects index 3.
                byla = true
                ostatnio = zegar()
                return kolejka[nr]
            }
        }
        // With fewer than two stops, null is returned and the timestamp is not refreshed, so the
        // stored queue can go stale.
        if (kolejka.size < 2) return null
        // The double modulo keeps the index non-negative: nr 0 going backward on 3 stops gives (-1
        // % 3 + 3) % 3 = 2. A kierunek of 0 counts as backward.
        nr = ((nr + (if (kierunek > 0) 1 else -1)) % kolejka.size + kolejka.size) % kolejka.size
        byla = true
        ostatnio = zegar()
        return kolejka[nr]
    }

    /**
     * Builds a new queue and the top window's position for display. Stored state is neither read
     * nor changed, and the index is -1 when the top window is not found.
     */
    fun lista(
        okna: List<OtwOkno>,
        ekrany: List<List<OtwOkno>>,
        naWierzchu: NaWierzchu?
    ): Pair<List<Przystanek>, Int> {
        val kolejka = KolorProgramu.przystanki(okna, zEkranemNaWierzchu(ekrany, naWierzchu))
        return kolejka to miejsce(kolejka, naWierzchu)
    }

    // Liczba przystanków i bieżące miejsce; przy świeżej kolejce z jej stanu.
    fun kropki(
        okna: List<OtwOkno>,
        naWierzchu: NaWierzchu?,
        ekrany: List<List<OtwOkno>> = emptyList()
    ): Pair<Int, Int> {
        // The fresh path ignores all arguments and reports the stored queue as it is, without the
        // pruning that przystanek would apply.
        if (swieza() && kolejka.isNotEmpty())
            return kolejka.size to nr.coerceIn(0, kolejka.size - 1)
        val k = KolorProgramu.przystanki(okna, zEkranemNaWierzchu(ekrany, naWierzchu))
        return k.size to miejsce(k, naWierzchu)
    }
}
