package com.solvetix.tv.games.lastcall

/** A remote event the host feeds the engine. */
sealed interface LcEvent {
    /**
     * Every event names the seat it came from, including departures and rejoins.
     */
    val playerId: String

    /** A secret vote or pick. */
    data class Pick(
        override val playerId: String,
        val cardNo: Int,
        val choice: String,
        val at: Long = 0,
    ) : LcEvent

    /** A phone came back. */
    data class Rejoined(override val playerId: String) : LcEvent

    /** A seat left the game. */
    data class Left(override val playerId: String) : LcEvent
}
