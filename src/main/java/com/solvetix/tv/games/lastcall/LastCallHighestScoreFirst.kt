/*
 * Orders tab lines by score, highest first, by comparing b against a.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.games.lastcall.LcScreen.TabLine

class LastCallHighestScoreFirst : Comparator<TabLine> {
    override fun compare(a: TabLine, b: TabLine): Int = compareValues(b.score, a.score)
}
