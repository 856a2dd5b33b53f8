package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player

/** Sends the drawer the word options and everyone else a wait notice. */
internal suspend fun doodleRunTellChoose(
    playerId: String, drawer: Player, env: DoodleEnv, turnNo: Int, turns: Int,
    options: List<String>, chooseEnds: Long,
) {
    // Only the drawer sees the options and seconds left; others learn who is drawing.
    if (playerId == drawer.id) {
        env.send(
            playerId, DoodlePayload.Choose(
                turnNo, turns, options,
                DoodleEngine.runSecs(env, chooseEnds)
            )
        )
    } else env.send(playerId, DoodlePayload.Wait(turnNo, turns, drawer.id))
}
