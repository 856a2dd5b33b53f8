package com.solvetix.tv.games.vibecheck

/**
 * The Vibe Check log line. Each event carries who acted and, where
 * relevant, what they did.
 */
sealed interface VibeEvent {
    /**
     * Every event names its player, so the log can be filtered by player without checking the
     * event type.
     */
    val playerId: String

    data class Clue(
        override val playerId: String,
        val roundNo: Int,
        val text: String,
        val at: Long = 0L,
    ) : VibeEvent

    /**
     * As with Clue, at stays 0 unless a time is passed.
     */
    data class Guess(
        override val playerId: String,
        val roundNo: Int,
        val value: Int,
        val at: Long = 0L,
    ) : VibeEvent

    /**
     * Player left the game.
     */
    data class Left(
        override val playerId: String,
    ) : VibeEvent

    /**
     * Previously-removed player walked back in.
     */
    data class Rejoined(
        override val playerId: String,
    ) : VibeEvent
}
