package com.solvetix.tv.games.bigbrain

/** A point on the equirectangular world map, as fractions of its width ([x]) and height ([y]). */
data class BrainPin(val x: Double, val y: Double)
