package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player

/** Tells a phone that this round was skipped, naming the giver. */
private class TellSkip(
    private val env: VibeEnv,
    private val roundNo: Int,
    private val giver: Player,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // The giver's name is sent, not their id, for the phone to show.
        env.send(id, VibePayload.Skipped(roundNo, giver.name))
    }
}
