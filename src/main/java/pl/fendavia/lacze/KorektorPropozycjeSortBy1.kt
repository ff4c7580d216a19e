/*
 * Orders pairs ascending by a Float first component, with nulls first.
 */
package pl.fendavia.lacze

import kotlin.comparisons.compareValues

class KorektorPropozycjeSortBy1 : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(a.first as Float?, b.first as Float?)
}
