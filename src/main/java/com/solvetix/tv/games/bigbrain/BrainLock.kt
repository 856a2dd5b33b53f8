package com.solvetix.tv.games.bigbrain

/** A frozen answer. */
data class BrainLock(val pick: Int, val elapsedMs: Long, val points: Int)
