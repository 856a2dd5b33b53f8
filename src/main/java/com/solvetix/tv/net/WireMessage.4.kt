package com.solvetix.tv.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subtype is chosen on the wire by its SerialName, so renaming one breaks existing peers.
 */
@Serializable
sealed interface WireMessage {
    @Serializable
    @SerialName("game_end")
    data class GameEnd(val gameId: String, val runId: String) : WireMessage

    /**
     * A message without "no" decodes with null.
     */
    @Serializable
    @SerialName("feedback")
    data class Feedback(val text: String, val no: Int? = null) : WireMessage

    @Serializable
    @SerialName("feedback_ack")
    data class FeedbackAck(val ok: Boolean, val no: Int? = null) : WireMessage

}
