package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player

private suspend fun tellClue(
    playerId: String,
    env: VibeEnv,
    giver: Player,
    round: Int,
    rounds: Int,
    card: VibeCard,
    target: Int,
    clueEnds: Long,
) {
    env.send(
        playerId,
        if (playerId == giver.id) {
            VibePayload.ClueOpen(
                round,
                rounds,
                card.left,
                card.right,
                target,
                env.secs(clueEnds),
                40,
            )
        } else {
            VibePayload.ClueWait(
                round,
                rounds,
                card.left,
                card.right,
                giver.name,
                env.secs(clueEnds),
            )
        },
    )
}
