/*
 * Orders pairs by their second Int, highest first; equal values compare as equal.
 */
package com.solvetix.tv.games.arcade

class ArcadeControllerStandingsComparator<T> : Comparator<Pair<*, Int>> {
    override fun compare(
        a: Pair<*, Int>,
        b: Pair<*, Int>,
    ) = compareValues(b.second, a.second)
}
