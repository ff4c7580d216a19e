/*
 * Orders pairs by their second component, descending; compareValues puts null lowest, so nulls
 * come last.
 */
package pl.fendavia.lacze

import kotlin.comparisons.compareValues

class KorektorPodpowiedziCompareByDescending1 : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(b.second as Comparable<*>?, a.second as Comparable<*>?)
}
