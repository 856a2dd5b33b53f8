@file:JvmName("BrickWellKt")

package com.solvetix.tv.games.lolbrick

const val TICKS_PER_SECOND = 60

const val WELL_W = 9
const val WELL_H = 14 + 4
const val RUBBISH = 8


/** Ticks per fall step: each level takes 86% of the last, never less
 *  than four ticks. */
fun fallInterval(level: Int): Int {
    val n = level - 1
    // Levels 0 and below use the first entry and levels 16 and up use the last. Level 1 is 48
    // ticks, 0.8 s at 60 ticks per second; level 2 is 41; level 16 is 5.
    return TABLE[n.coerceIn(0, TABLE.size - 1)]
}

private val TABLE = IntArray(16) { Math.max(4, Math.round(48 * Math.pow(0.86, it.toDouble())).toInt()) }
