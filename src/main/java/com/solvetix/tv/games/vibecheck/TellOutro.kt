package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.ui.FinaleStory

/**
 * Sends one player the outro: the final board, how the game went, their own award if they won
 * one, whether [drinks] is on, and how long until the award reveal.
 */
private class TellOutro(
    private val story: FinaleStory,
    private val env: VibeEnv,
    private val board: List<VibeScreen.BoardLine>,
    private val revealAt: Long,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // Players who won no award get no match here, so their award title and detail go out as
        // null.
        val award = story.awards.find { it.playerId == id }
        // The gap is clamped at 0, so a reveal time that has already passed sends 0, never a
        // negative wait.
        env.send(
            id,
            VibePayload.Outro(
                board = board.map { VibePayload.ScoreLine(it.player.id, it.score) },
                how = story.how,
                awardTitle = award?.title,
                awardDetail = award?.detail,
                drinks = story.drinks,
                awardGapMs = (revealAt - env.now()).coerceAtLeast(0),
            ),
        )
    }
}
