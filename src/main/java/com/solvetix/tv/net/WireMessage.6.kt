package com.solvetix.tv.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName below becomes the message's type tag on the wire, so renaming one breaks
 * decoding on the other side.
 */
@Serializable
sealed interface WireMessage {

    @Serializable @SerialName("hello")
    data class Hello(val name: String, val token: String? = null) : WireMessage

    /** Host-only action; [gameId] and [rounds] are optional (null when not given). */
    @Serializable @SerialName("host_command")
    data class HostCommand(
        val action: String,
        val gameId: String? = null,
        val rounds: Int? = null,
    ) : WireMessage

    /**
     * hostId has no default, so it must be sent even when null; the defaulted flags may be
     * omitted.
     */
    @Serializable @SerialName("lobby_info")
    data class LobbyInfo(
        val hostId: String?,
        val afterDark: Boolean,
        val drinking: Boolean,
        val endOfNight: Boolean,
        val customCount: Int,
        val games: List<GameInfo>,
        val canEndNight: Boolean = false,
        val installing: Boolean = false,
    ) : WireMessage

}
