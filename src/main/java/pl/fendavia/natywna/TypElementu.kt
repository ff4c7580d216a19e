/*
 * Gives every index a null type; items[index] still throws outside the list.
 */
package pl.fendavia.natywna

fun typElementu(items: List<Pair<String, String>>): (Int) -> Any? =
    { index ->
        items[index]
        null
    }
