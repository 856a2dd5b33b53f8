package com.solvetix.tv.games.acro

/**
 * Sends one player the Closed payload for roundNo.
 */
private suspend fun tellClosed(id: String, env: AcroEnv, roundNo: Int) {
    env.send(id, AcroPayload.Closed(roundNo))
}
