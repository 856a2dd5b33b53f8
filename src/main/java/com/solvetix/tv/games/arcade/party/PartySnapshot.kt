/*
 * Bundles seats, props and effects with a time in seconds. The phase defaults to empty and the
 * winner to null.
 */
package com.solvetix.tv.games.arcade.party

data class PartySnapshot(
    val seats: List<PartySeat>,
    val props: List<PartyProp>,
    val effects: List<PartyEffect>,
    val seconds: Double,
    val phase: String = "",
    val winner: String? = null
)
