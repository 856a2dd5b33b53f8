package com.solvetix.tv.games.arcade

// What one player did in one live round.
data class FloorStats(
    val received: Int = 0,
    val shoves: Int = 0,
    val falls: Int = 0
) {
    /**
     * Field-wise sum, e.g. (2,1,0) + (1,0,1) = (3,1,1).
     */
    operator fun plus(other: FloorStats) = FloorStats(
        received + other.received,
        shoves + other.shoves,
        falls + other.falls
    )
}
