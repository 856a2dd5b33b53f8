package com.solvetix.tv.games.doodle

import com.solvetix.tv.ui.FinaleStory

/** The finale for one socket — the shared board and story, plus that player's own award if any. */
internal suspend fun DoodleScreen.tellOutro(
    s: String, story: FinaleStory, env: DoodleEnv,
    board: List<DoodleScreen.BoardLine>, revealAt: Long,
) {
    // Only the first award naming this player is sent; with none, title and detail go as null.
    val mine = story.awards.firstOrNull { it.playerId == s }
    // The reveal delay is clamped at 0, so a socket told after revealAt gets 0, not a negative
    // wait.
    env.send(s, DoodlePayload.Outro(board.map { DoodlePayload.ScoreLine(it.player.id, it.score) },
        story.how, mine?.title, mine?.detail, story.drinks, (revealAt - env.now()).coerceAtLeast(0L)))
}
