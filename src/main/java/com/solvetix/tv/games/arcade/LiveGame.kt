package com.solvetix.tv.games.arcade

/** A game played live by the players together. */
interface LiveGame {
    /** Drive the round until the game decides. */
    suspend fun run(env: LiveEnv)

    /** Scores so far this session. */
    fun scores(): Map<String, ArcadeController.Entry>

    /** This session's floor stats; empty by default. */
    fun floorStats(): Map<String, FloorStats> = emptyMap()
}
