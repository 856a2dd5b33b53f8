package com.solvetix.tv.net

import com.solvetix.tv.state.Player
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WireMessage {
    /**
     * "welcome" is this message's wire type tag; runId and page may be omitted.
     */
    @Serializable @SerialName("welcome")
    data class Welcome(val you: Player, val runId: String? = null, val page: Int? = null) : WireMessage
}
