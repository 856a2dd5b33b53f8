package com.solvetix.tv.games.vibecheck

/**
 * Per-round outcome summary: who gave the clue, for which card and
 * target, the marks placed and the points the giver earned.
 */
data class VibeRoundStory(
    val giverId: String,
    val card: VibeCard,
    val clue: String,
    val target: Int,
    val marks: List<VibeScreen.Mark>,
    val giverPoints: Int,
)
