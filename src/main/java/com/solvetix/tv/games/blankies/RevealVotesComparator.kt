package com.solvetix.tv.games.blankies

import kotlin.comparisons.compareValues

// Orders reveal lines by votes, highest first.
class RevealVotesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b first gives descending order. Equal votes return 0, so a stable sort keeps
        // their order.
        return compareValues((b as BlankiesController.RevealLine).votes, (a as BlankiesController.RevealLine).votes)
    }
}
