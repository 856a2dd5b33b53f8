package com.solvetix.tv.games.bigbrain

import java.util.Comparator

/**
 * Compares b to a so higher scores sort first; equal scores return 0.
 */
private class RowsByScoreDescending : Comparator<BrainRow> {
    override fun compare(a: BrainRow, b: BrainRow): Int = b.score.compareTo(a.score)
}
