package com.solvetix.tv.games.vibecheck

private suspend fun tellClosed(
    playerId: String,
    env: VibeEnv,
    round: Int,
) {
    // Tells one player that input for this round is closed.
    env.send(playerId, VibePayload.Closed(round))
}
