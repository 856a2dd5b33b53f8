package com.solvetix.tv.games.lastcall

/** A "pick a side" card: the two sides, [a] shown left and [b] right. */
data class LcSplit(val a: String, val b: String)
