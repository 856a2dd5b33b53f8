/*
 * Orders drinks by sips, most first, by comparing b against a.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.games.lastcall.LcScreen.Drink

class LastCallMostSipsFirst : Comparator<Drink> {
    override fun compare(a: Drink, b: Drink): Int = compareValues(b.sips, a.sips)
}
