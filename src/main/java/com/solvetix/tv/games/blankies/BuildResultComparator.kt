package com.solvetix.tv.games.blankies

import kotlin.comparisons.compareValues

// Orders pairs by their second value, highest first.
class BuildResultComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapped arguments give descending order, and null seconds sort last. Anything other than
        // a Pair throws ClassCastException.
        return compareValues((b as Pair<*, *>).second as Int?, (a as Pair<*, *>).second as Int?)
    }
}
