package com.solvetix.tv.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WireMessage {

    /**
     * Custom prompt: a required `kind` and `text`, and an optional number `no`.
     */
    @Serializable
    @SerialName("custom_prompt")
    data class CustomPrompt(
        val kind: String,
        val text: String,
        val no: Int? = null,
    ) : WireMessage

    /**
     * Custom acknowledgement: a required `ok` flag, with optional `text` and number `no`.
     */
    @Serializable
    @SerialName("custom_ack")
    data class CustomAck(
        val ok: Boolean,
        val text: String? = null,
        val no: Int? = null,
    ) : WireMessage
}
