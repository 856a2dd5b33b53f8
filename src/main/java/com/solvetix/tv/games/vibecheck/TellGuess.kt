package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player

private suspend fun tellGuess(
    playerId: String,
    env: VibeEnv,
    round: Int,
    rounds: Int,
    card: VibeCard,
    clue: String,
    giver: Player,
    guessEnds: Long,
    guesses: LinkedHashMap<String, Int>,
) {
    env.send(
        playerId,
        VibePayload.GuessOpen(
            round,
            rounds,
            card.left,
            card.right,
            clue,
            giver.name,
            env.secs(guessEnds),
            playerId == giver.id,
            guesses[playerId],
        ),
    )
}
