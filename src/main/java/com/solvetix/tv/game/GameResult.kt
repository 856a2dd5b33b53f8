package com.solvetix.tv.game

import com.solvetix.tv.state.Player
import kotlinx.serialization.Serializable

/**
 * Defaults let the serialized form omit winner, titles and leaderboard.
 */
@Serializable data class GameResult(
    val gameId: String,
    val winner: Player? = null,
    val titles: Map<String, List<String>> = emptyMap(),
    val leaderboard: List<ScoreLine> = emptyList(),
) { @Serializable data class ScoreLine(val playerId: String, val score: Int) }
