package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player

/**
 * The reveal, sent to each phone with that player's own guess, points and score.
 */
private class TellReveal(
    private val giver: Player,
    private val env: VibeEnv,
    private val roundNo: Int,
    private val card: VibeCard,
    private val said: String,
    private val target: Int,
    private val guesses: LinkedHashMap<String, Int>,
    private val giverPoints: Int,
    private val marks: List<VibeScreen.Mark>,
    private val engine: VibeEngine,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // A player who didn't guess gets a null guess, and 0 points when no mark exists for them;
        // the giver always gets giverPoints instead.
        env.send(
            id,
            VibePayload.Reveal(
                round = roundNo,
                left = card.left,
                right = card.right,
                clue = said,
                target = target,
                yourGuess = guesses[id],
                yourPoints = if (id == giver.id) giverPoints else marks.find { it.player.id == id }?.points ?: 0,
                yourScore = engine.scores[id] ?: 0,
                isGiver = id == giver.id,
            ),
        )
    }
}
