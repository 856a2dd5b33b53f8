package com.solvetix.tv.net

import com.solvetix.tv.state.Player
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subtype's SerialName is the type tag sent on the wire, so renaming one breaks peers still
 * using the old tag.
 */
@Serializable
sealed interface WireMessage {

    @Serializable
    @SerialName("players")
    data class Players(val players: List<Player>) : WireMessage

    @Serializable
    @SerialName("pong")
    data object Pong : WireMessage

    @Serializable
    @SerialName("rejected")
    data class Rejected(val reason: String) : WireMessage

    @Serializable
    @SerialName("replaced")
    data object Replaced : WireMessage

    @Serializable
    @SerialName("series_scores")
    data class SeriesScores(val scores: Map<String, Int>) : WireMessage
}
