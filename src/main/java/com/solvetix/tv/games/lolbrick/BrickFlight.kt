/*
 * An immutable snapshot of one attack in flight, copied from the match's mutable record.
 */
package com.solvetix.tv.games.lolbrick

data class BrickFlight(
    val id: Long,
    val from: Int,
    val to: Int,
    val power: Power,
    val bounce: Boolean,
    val launchTick: Int,
    val dueTick: Int,
    val returning: Boolean,
    val slot: Int = -1
)
