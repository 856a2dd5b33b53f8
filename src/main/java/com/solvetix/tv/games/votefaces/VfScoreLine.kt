package com.solvetix.tv.games.votefaces

import kotlinx.serialization.Serializable

// Serializable scoreboard line: a player and their score.
@Serializable
data class VfScoreLine(
    val playerId: String,
    val score: Int,
)
