/*
 * Orders pairs by the score of their Entry, highest first; the first element of each pair is
 * ignored.
 */
package com.solvetix.tv.games.arcade

import kotlin.comparisons.compareValues

class PairEntryScoreComparator : Comparator<Pair<*, ArcadeController.Entry>> {
    override fun compare(left: Pair<*, ArcadeController.Entry>, right: Pair<*, ArcadeController.Entry>): Int =
        compareValues(right.second.score, left.second.score)
}
