package com.solvetix.tv.games.acro

/** An input the controller reacts to, arriving on the environment's event channel. */
sealed interface AcroEvent {
    val playerId: String

    /**
     * roundNo records which round the text was written for, independent of when it arrives.
     */
    data class Submit(
        override val playerId: String,
        val roundNo: Int,
        val text: String,
        /** Time stamp of the submission; 0 when not set. */
        val at: Long = 0,
    ) : AcroEvent

    data class Vote(
        override val playerId: String,
        val roundNo: Int,
        val id: String,
        /** Time stamp of the vote; 0 when not set. */
        val at: Long = 0,
    ) : AcroEvent

    /**
     * Left and Rejoined carry only the player id.
     */
    data class Left(override val playerId: String) : AcroEvent

    data class Rejoined(override val playerId: String) : AcroEvent
}
