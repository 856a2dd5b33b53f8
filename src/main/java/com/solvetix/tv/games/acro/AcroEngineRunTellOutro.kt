package com.solvetix.tv.games.acro

import com.solvetix.tv.ui.FinaleStory

/** Tells the standings screen, plus this player's own snapshot. */
internal suspend fun tellOutro(
    env: AcroEnv,
    story: FinaleStory,
    board: List<AcroScreen.BoardLine>,
    revealAt: Long,
    playerId: String,
) {
    // A player without an award gets a null title and detail.
    val award = story.awards.firstOrNull { it.playerId == playerId }
    // Remaining time is clamped to zero, so a send after revealAt never reports a negative wait.
    env.send(
        playerId,
        AcroPayload.Outro(
            board.map { AcroPayload.ScoreLine(it.player.id, it.score) },
            story.how,
            award?.title,
            award?.detail,
            story.drinks,
            (revealAt - env.now()).coerceAtLeast(0),
        ),
    )
}
