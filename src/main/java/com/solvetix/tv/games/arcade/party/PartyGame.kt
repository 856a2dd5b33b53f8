package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player

/** A party game: started with the players and a seed, advanced by [step],
 *  fed with player [input], and drawn from its [snapshot]. */
interface PartyGame {
    val key: String
    /**
     * The painter is also handed this stage.
     */
    val stage: Stage
    val reloadMillis: Long
    val over: Boolean

    fun start(players: List<Player>, seed: Int)

    /** A player's input of the given [kind], with a number [n] and a [button]. */
    fun input(id: String, kind: String, n: Int, button: String?)

    /** One tick of the game. */
    fun step()

    /** What every device paints. */
    fun snapshot(): PartySnapshot

    /** The text shown for a player's score. */
    fun scoreDisplay(score: Int): String

    /** A player went away or left. */
    fun presence(id: String, away: Boolean, gone: Boolean = false)

    /** Lets the given bot players act on the current scene; does nothing by default. */
    fun autoplay(bots: List<String>, scene: PartySnapshot, nowMs: Long) {}

    val actionLabel: String
    /**
     * A PartyPresentation painter receives this only as PartyGeometry, so it must expect the
     * geometry its own game defines.
     */
    val geometry: PartyGeometry
}
