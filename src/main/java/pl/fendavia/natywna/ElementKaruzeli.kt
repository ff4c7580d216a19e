/*
 * Draws the pair at index as a TelefonMotywu, with the first value as id and the second as name,
 * selected when the id equals wybrany; a tap passes the id to Motywy.wybierz.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ElementKaruzeli(
    items: List<Pair<String, String>>,
    wybrany: String,
    ciemny: Boolean,
    index: Int,
) {
    val (id, nazwa) = items[index]
    TelefonMotywu(
        id = id,
        nazwa = nazwa,
        wybrany = id == wybrany,
        ciemny = ciemny,
        klik = { Motywy.wybierz(id) },
    )
}
