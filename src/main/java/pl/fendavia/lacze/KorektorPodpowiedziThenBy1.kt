/*
 * Applies baza first, then breaks ties by the pairs' first components in ascending order, with
 * nulls first.
 */
package pl.fendavia.lacze

import kotlin.comparisons.compareValues

class KorektorPodpowiedziThenBy1(private val baza: Comparator<Pair<*, *>>) : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int {
        baza.compare(a, b).let { if (it != 0) return it }
        return compareValues(a.first as Comparable<*>?, b.first as Comparable<*>?)
    }
}
