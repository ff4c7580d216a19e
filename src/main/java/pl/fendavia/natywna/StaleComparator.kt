package pl.fendavia.natywna

import pl.fendavia.lacze.UkladFps
import pl.fendavia.lacze.UkladGry

// Miejsca o stałych rolach trafiają na koniec
private val staleNaKoniec = Comparator<UkladFps.Miejsce> { a, b ->
    compareValues(a.rola in UkladGry.STALE, b.rola in UkladGry.STALE)
}
