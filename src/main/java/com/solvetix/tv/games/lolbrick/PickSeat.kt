package com.solvetix.tv.games.lolbrick

import com.solvetix.tv.state.Player

/** One seat in the pick grid. */
data class PickSeat(
    val player: Player,
    val color: Int,
    val fighter: Int,
    val locked: Boolean,
    val away: Boolean,
)
