package com.solvetix.tv.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal sealed interface WireMessage {

    /** Admin claim message; `code` is the claim code. */
    @Serializable
    @SerialName("admin_claim")
    data class AdminClaim(val code: String) : WireMessage

    /** Admin command message: `action` (required) + optional `target`. */
    @Serializable
    @SerialName("admin_command")
    data class AdminCommand(
        val action: String,
        val target: String? = null,
    ) : WireMessage

}
