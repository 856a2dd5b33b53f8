package com.solvetix.tv.games.blankies

import kotlin.comparisons.compareValues

// Orders outro lines by score, highest first.
class OutroScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b first gives descending order. Equal scores return 0, so a stable sort keeps
        // their order.
        return compareValues((b as BlankiesController.OutroLine).score, (a as BlankiesController.OutroLine).score)
    }
}
