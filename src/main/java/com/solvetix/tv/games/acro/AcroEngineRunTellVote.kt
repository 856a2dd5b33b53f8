package com.solvetix.tv.games.acro

import java.util.LinkedHashMap

/** Tells the vote screen, plus this player's own entry and pick. */
internal suspend fun tellVote(
    env: AcroEnv,
    roundNo: Int,
    rounds: Int,
    letters: String,
    voteEnds: Long,
    wire: List<AcroPayload.Entry>,
    entries: List<AcroEngine.Entry>,
    votes: LinkedHashMap<String, String>,
    secs: (Long) -> Int,
    playerId: String,
) {
    // Entry id is null when the player has no entry, and pick is null before they vote, so each
    // screen shows only its own state.
    env.send(
        playerId,
        AcroPayload.VoteOpen(
            roundNo,
            rounds,
            letters,
            secs(voteEnds),
            wire,
            entries.firstOrNull { it.author.id == playerId }?.id,
            votes[playerId],
        ),
    )
}
