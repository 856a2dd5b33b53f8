package com.solvetix.tv.game

/** The winner's id if they alone hold the top positive score; the winner's id when the leaderboard is empty. */
fun GameResult.winCredit(): String? {
    val winnerId = winner?.id ?: return null
    if (leaderboard.isEmpty()) return winnerId
    val top = leaderboard.maxOf { it.score }
    if (top <= 0) return null
    // A tie for the top score earns no credit, even when the winner is among the tied players.
    if (leaderboard.count { it.score == top } != 1) return null
    return if (leaderboard.any { it.playerId == winnerId && it.score == top }) winnerId else null
}
