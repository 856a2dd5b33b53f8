package com.solvetix.tv.games.doodle

/** Tells one socket that the turn was skipped. */
internal suspend fun DoodleScreen.skipTell(s: String, env: DoodleEnv, turnNo: Int) =
    env.send(s, DoodlePayload.Skipped(turnNo))
