/*
 * Returns null for every index, though an out-of-range index still throws.
 */
package pl.fendavia.natywna

// Typ treści elementu listy: brak (null).
internal class PrompterTypTresci(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
