/*
 * Adapts a two-argument key function into an index-only lookup, reading the row text from items.
 */
package pl.fendavia.natywna

// Klucz elementu listy wyliczany z indeksu i treści wiersza.
internal class PrompterKlucz(
    private val klucz: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = klucz(i, items[i])
}
