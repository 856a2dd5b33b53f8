/*
 * A sealed set of player events for doodle play, so a when over DoodleEvent that is used as an
 * expression must handle every subtype listed here.
 */
package com.solvetix.tv.games.doodle

sealed interface DoodleEvent {
    val playerId: String

    /** A batch of ink points for one stroke. */
    data class Ink(
        override val playerId: String,
        val turnNo: Int,
        val stroke: Int,
        val points: List<Int>,
        val at: Long = 0L,
    ) : DoodleEvent

    data class Clear(override val playerId: String, val turnNo: Int, val at: Long = 0L) : DoodleEvent
    data class Pick(override val playerId: String, val turnNo: Int, val index: Int, val at: Long = 0L) : DoodleEvent
    data class Guess(override val playerId: String, val turnNo: Int, val text: String, val at: Long = 0L) : DoodleEvent
    /**
     * Unlike the events above, Left and Rejoined carry no turnNo or at value.
     */
    data class Left(override val playerId: String) : DoodleEvent
    data class Rejoined(override val playerId: String) : DoodleEvent
}
