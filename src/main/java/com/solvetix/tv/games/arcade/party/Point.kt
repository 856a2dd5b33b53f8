package com.solvetix.tv.games.arcade.party

/** A point in floor metres or design pixels, as the caller uses it. */
data class Point(val x: Double, val y: Double)
