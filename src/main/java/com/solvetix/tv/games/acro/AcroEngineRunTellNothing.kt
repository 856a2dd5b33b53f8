package com.solvetix.tv.games.acro

/**
 * Sends one player the Nothing payload for roundNo.
 */
private suspend fun tellNothing(id: String, env: AcroEnv, roundNo: Int) {
    env.send(id, AcroPayload.Nothing(roundNo))
}
