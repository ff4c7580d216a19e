/*
 * Turns a key function taking (index, item) into an index-only lookup over items.
 */
package pl.fendavia.natywna

fun kluczElementu(
    items: List<Pair<String, String>>,
    key: (Int, Pair<String, String>) -> Any,
): (Int) -> Any =
    { index -> key(index, items[index]) }
