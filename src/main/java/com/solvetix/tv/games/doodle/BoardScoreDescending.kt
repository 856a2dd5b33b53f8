package com.solvetix.tv.games.doodle

import kotlin.comparisons.compareValues

// Orders board lines by score, highest first.
internal class BoardScoreDescending<T> : Comparator<Any?> {
    /**
     * Arguments are swapped so higher scores come first; equal scores compare as 0.
     */
    override fun compare(o: Any?, o1: Any?): Int =
        compareValues((o1 as DoodleScreen.BoardLine).score, (o as DoodleScreen.BoardLine).score)
}
