package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player

/** What that turn's points looked like, served to one socket. */
internal suspend fun DoodleScreen.tellEnd(
    s: String, env: DoodleEnv, turnNo: Int, answer: String, drawer: Player,
    got: LinkedHashMap<String, Int>, asked: Int, drawerPoints: Int, engine: DoodleEngine,
) {
    // The drawer's points come from drawerPoints, not got; a guesser absent from got scored 0.
    val you = if (s == drawer.id) drawerPoints else got[s] ?: 0
    // got.size counts the guessers who got it, sent beside asked.
    env.send(s, DoodlePayload.TurnEnd(turnNo, answer, drawer.id, got.size, asked, you,
        engine.scores[s] ?: 0))
}
