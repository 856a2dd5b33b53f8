package com.solvetix.tv.games.acro

import java.util.LinkedHashMap

/** Tells the write screen to one player, with their own draft. */
internal suspend fun tellWrite(
    env: AcroEnv,
    roundNo: Int,
    rounds: Int,
    letters: String,
    writeEnds: Long,
    texts: LinkedHashMap<String, String>,
    secs: (Long) -> Int,
    playerId: String,
) {
    // Sends the player's current draft, or null if none, so a rejoining screen keeps it.
    env.send(
        playerId,
        AcroPayload.WriteOpen(
            roundNo,
            rounds,
            letters,
            secs(writeEnds),
            ACRO_MAX_LEN,
            texts[playerId],
        ),
    )
}
