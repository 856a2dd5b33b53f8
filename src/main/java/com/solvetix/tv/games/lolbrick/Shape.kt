package com.solvetix.tv.games.lolbrick

import kotlin.math.max

/**
 * One falling piece: its blocks given as (x, y) pairs, with all four
 * rotations worked out up front.
 */
class Shape(
    val id: Int,
    val key: String,
    val color: Int,
    base: IntArray
) {
    /** (x, y) cell pairs for each of the four facings */
    val turns: Array<IntArray> = Array(4) { base }

    /** bounding box per facing */
    val widths = IntArray(4)
    val heights = IntArray(4)

    init {
        var cur = base
        for (f in 0 until 4) {
            turns[f] = cur
            var mw = 0; var mh = 0
            var i = 0
            while (i < cur.size) {
                // The extent is the largest coordinate plus one, so it is measured from 0. An
                // empty base gives 0 by 0.
                mw = max(mw, cur[i] + 1)
                mh = max(mh, cur[i + 1] + 1)
                i += 2
            }
            widths[f] = mw; heights[f] = mh
            // next facing: a quarter turn of this one
            val next = IntArray(cur.size)
            i = 0
            while (i < cur.size) {
                // A quarter turn maps (x, y) to (mh-1-y, x). A flat bar (0,0),(1,0),(2,0) has mh 1
                // and becomes (0,0),(0,1),(0,2).
                next[i] = (mh - 1) - cur[i + 1]
                next[i + 1] = cur[i]
                i += 2
            }
            cur = next
        }
    }

    val blocks: Int get() = turns[0].size / 2
}
