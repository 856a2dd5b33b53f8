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

/** The winner's id if they alone hold the top positive score; the winner's id when the leaderboard is empty. */
fun winCredit(result: GameResult): String? {
    return with(result) {
        val winnerId = winner?.id ?: return null
        if (leaderboard.isEmpty()) return winnerId
        val top = leaderboard.maxOf { it.score }
        if (top <= 0) return null
        // A tie for the top score earns no credit, even when the winner is among the tied players.
        if (leaderboard.count { it.score == top } != 1) return null
        if (leaderboard.any { it.playerId == winnerId && it.score == top }) winnerId else null
    }
}
