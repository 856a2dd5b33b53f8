package com.solvetix.tv.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Each subtype's SerialName is its type tag on the wire; renaming one breaks decoding for the
 * other side.
 */
@Serializable
sealed interface WireMessage {

    /** Game-specific payload carried as raw JSON. */
    @Serializable
    @SerialName("game_message")
    data class GameMessage(
        val gameId: String,
        val runId: String,
        val payload: JsonElement,
    ) : WireMessage

    /**
     * Omitted room and watching decode as null and false.
     */
    @Serializable
    @SerialName("game_start")
    data class GameStart(
        val gameId: String,
        val runId: String,
        val room: String? = null,
        val watching: Boolean = false,
    ) : WireMessage
}
