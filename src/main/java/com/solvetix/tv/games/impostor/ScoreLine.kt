package com.solvetix.tv.games.impostor

import kotlinx.serialization.Serializable

/** One row of the scoreboard. */
@Serializable data class ScoreLine(val playerId: String, val score: Int)
