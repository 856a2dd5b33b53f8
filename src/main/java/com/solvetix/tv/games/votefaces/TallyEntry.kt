package com.solvetix.tv.games.votefaces

import kotlinx.serialization.Serializable

// One player's accumulated score and the titles they've won so far.
@Serializable
data class TallyEntry(
    val playerId: String,
    val score: Int,
    val titles: List<String>,
)
