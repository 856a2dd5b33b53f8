/*
 * Immutable row pairing a player with score, rank, was and seat, which defaults to zero.
 */
package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.state.Player

data class BrainRow(
    val player: Player,
    val score: Int,
    val rank: Int,
    val was: Int,
    val seat: Int = 0,
)
