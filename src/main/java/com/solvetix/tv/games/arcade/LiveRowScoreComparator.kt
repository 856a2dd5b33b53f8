/*
 * Orders live rows by score, highest first, by swapping the compared arguments.
 */
package com.solvetix.tv.games.arcade

import kotlin.comparisons.compareValues

class LiveRowScoreComparator : Comparator<ArcadeController.LiveRow> {
    override fun compare(left: ArcadeController.LiveRow, right: ArcadeController.LiveRow): Int =
        compareValues(right.score, left.score)
}
