package com.solvetix.tv.games.arcade

/**
 * Sealed, so a `when` over events must cover Act, Left, Away and Rejoined. Every variant defaults
 * its time to 0 when none is given.
 */
sealed interface LiveEvent {
    /** When the event landed, in ms. Defaults to 0. */
    val at: Long
    /**
     * Every event, including leaving and rejoining, names the player it concerns.
     */
    val playerId: String

    /**
     * A player's input. [kind] names the act, [n] carries its number where there is one,
     * and [id] an optional target id; null when unused.
     */
    data class Act(
        override val playerId: String,
        val kind: String,
        val n: Int = 0,
        val id: String? = null,
        override val at: Long = 0,
    ) : LiveEvent

    /** The player has left. */
    data class Left(
        override val playerId: String,
        override val at: Long = 0,
    ) : LiveEvent

    /** The player is away. */
    data class Away(
        override val playerId: String,
        override val at: Long = 0,
    ) : LiveEvent

    /** The player is back. */
    data class Rejoined(
        override val playerId: String,
        override val at: Long = 0,
    ) : LiveEvent
}
