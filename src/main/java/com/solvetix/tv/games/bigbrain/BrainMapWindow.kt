package com.solvetix.tv.games.bigbrain

/** A rectangle of the world map; all four values are fractions of the map's width or height. */
data class BrainMapWindow(val x: Double, val y: Double, val width: Double, val height: Double)
