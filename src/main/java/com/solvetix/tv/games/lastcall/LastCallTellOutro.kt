package com.solvetix.tv.games.lastcall

import com.solvetix.tv.ui.FinaleStory

/** The finale for one player: the board, the shared story, their own award, and the wait
 *  until the reveal. */
internal class LastCallTellOutro(
    private val story: FinaleStory, private val env: LcEnv,
    private val board: List<LcScreen.TabLine>, private val revealAt: Long,
) {
    suspend operator fun invoke(id: String) {
        // A player without an award gets a null title and detail.
        val award = story.awards.find { it.playerId == id }
        // revealMs counts from now and is clamped at zero once the reveal time has passed.
        env.send(id, LcPayload.Outro(
            board = board.map { LcPayload.TabLine(it.player.id, it.sips, it.score) },
            how = story.how,
            award = award?.title, awardDetail = award?.detail,
            drinks = env.drinking,
            revealMs = (revealAt - env.now()).coerceAtLeast(0L),
        ))
    }
}
