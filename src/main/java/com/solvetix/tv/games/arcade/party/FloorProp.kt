package com.solvetix.tv.games.arcade.party

/**
 * One tile on the floor.
 */
data class FloorProp(
    val id: Int,
    override val x: Double,
    override val y: Double,
    val kind: FloorKind,
    /** Shake intensity (`Red` tiles shake at a fixed strength). */
    val shake: Double?,
    val dropped: Boolean,
    /** Time since dropping — drives the fall and drop animation. */
    val age: Double,
    /** Time since the tile turned, or null if it hasn't. */
    val turned: Double? = null,
) : PartyProp
