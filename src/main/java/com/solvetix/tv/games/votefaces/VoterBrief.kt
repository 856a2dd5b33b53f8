package com.solvetix.tv.games.votefaces

import kotlinx.serialization.Serializable

/** A player's id, name and colour, with an optional avatar URL. */
@Serializable
data class VoterBrief(
    val id: String,
    val name: String,
    val colorIndex: Int,
    val avatarUrl: String? = null,
)
