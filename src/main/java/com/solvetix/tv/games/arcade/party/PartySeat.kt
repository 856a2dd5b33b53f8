/*
 * Immutable state for one player's seat. The trailing fields default to empty text, null, false or
 * zero, so a seat can be built without them.
 */
package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player

data class PartySeat(
    val player: Player,
    val pose: ToyPose,
    val settled: ToyPose,
    val vx: Double,
    val vy: Double,
    val out: Boolean,
    val score: Int,
    val cooldown: Double,
    /** Status text, empty where there is none. */
    val status: String = "",
    val fellAt: Double? = null,
    val ghost: Boolean = false,
    val bumps: Int = 0,
    val ghostIn: Double? = null
)
