package com.solvetix.tv.games.lastcall

import com.solvetix.tv.games.lastcall.LcScreen.TabLine

// Ties under the wrapped order fall back to fewer sips first.
class LastCallThenFewestSips(private val thenBy: Comparator<TabLine>) : Comparator<TabLine> {
    override fun compare(a: TabLine, b: TabLine): Int {
        val primary = thenBy.compare(a, b)
        // Ties on sips stay zero, so a stable sort keeps their input order.
        return if (primary == 0) compareValues(a.sips, b.sips) else primary
    }
}
