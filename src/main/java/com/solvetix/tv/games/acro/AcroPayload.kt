/*
 * Models the acro game's messages as a sealed hierarchy that kotlinx.serialization encodes and
 * decodes polymorphically, picking the subtype by its @SerialName tag. Every message except Outro
 * carries roundNo.
 */
package com.solvetix.tv.games.acro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wire messages of the acro game, one polymorphic type per @SerialName.
@Serializable
sealed interface AcroPayload {
    @Serializable @SerialName("write_open")
    data class WriteOpen(val roundNo: Int, val rounds: Int, val letters: String, val seconds: Int, val maxLen: Int, val yours: String? = null) : AcroPayload
    @Serializable @SerialName("vote_open")
    data class VoteOpen(val roundNo: Int, val rounds: Int, val letters: String, val seconds: Int, val entries: List<Entry>, val yourId: String? = null, val voted: String? = null) : AcroPayload
    @Serializable @SerialName("reveal")
    data class Reveal(val roundNo: Int, val letters: String, val lines: List<Line>, val points: Int, val total: Int) : AcroPayload
    // Final standings of the game.
    @Serializable @SerialName("outro")
    data class Outro(val board: List<ScoreLine>, val how: String? = null, val award: String? = null, val awardDetail: String? = null, val drinks: Boolean = false, val revealMs: Long? = null) : AcroPayload
    // The room is closed; roundNo is optional on the wire and defaults to 0.
    @Serializable @SerialName("closed")
    data class Closed(val roundNo: Int = 0) : AcroPayload
    @Serializable @SerialName("vote")
    data class Vote(val roundNo: Int, val id: String) : AcroPayload
    @Serializable @SerialName("voted")
    data class Voted(val roundNo: Int, val id: String) : AcroPayload
    @Serializable @SerialName("submit")
    data class Submit(val roundNo: Int, val text: String) : AcroPayload
    @Serializable @SerialName("accepted")
    data class Accepted(val roundNo: Int, val text: String) : AcroPayload
    @Serializable @SerialName("nothing")
    data class Nothing(val roundNo: Int) : AcroPayload
    @Serializable @SerialName("refused")
    data class Refused(val roundNo: Int) : AcroPayload

    /**
     * Entry, Line and ScoreLine do not implement AcroPayload, so they are serialized as plain
     * nested objects without a type tag.
     */
    @Serializable
    data class Entry(val id: String, val text: String)
    @Serializable
    data class Line(val authorId: String, val text: String, val votes: Int, val winner: Boolean, val authorName: String? = null)
    @Serializable
    data class ScoreLine(val playerId: String, val score: Int)
}
