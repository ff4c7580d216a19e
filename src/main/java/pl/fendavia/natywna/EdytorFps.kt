package pl.fendavia.natywna

import pl.fendavia.lacze.UkladFps.Miejsce
import pl.fendavia.lacze.UkladFps.Zmiana

/** Dane dla ekranu edytora FPS: `zwykle` = domyślne miejsca,
 *  `moje` = miejsca wyliczone ze zmian, `zapisz` = zapis zmian. */
class EdytorFps(
    val zwykle: List<Miejsce>,
    val moje: (Map<String, Zmiana>) -> List<Miejsce>,
    val zmiany: Map<String, Zmiana>,
    val zapisz: (Map<String, Zmiana>) -> Unit,
    val stale: Set<String> = emptySet(),
    val barwy: BarwyFps? = null,
)
