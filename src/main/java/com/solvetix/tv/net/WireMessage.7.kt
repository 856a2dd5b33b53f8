package com.solvetix.tv.net

import com.solvetix.tv.game.HowToPage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WireMessage {

    /**
     * The "lobby_info" serial name is what identifies this subtype on the wire, so renaming it
     * breaks decoding by the other side.
     */
    @Serializable
    @SerialName("lobby_info")
    data class LobbyInfo(
        val hostId: String?,
        val afterDark: Boolean,
        val drinking: Boolean,
        val endOfNight: Boolean,
        val customCount: Int,
        val games: List<GameInfo>,
        val canEndNight: Boolean = false,
        val installing: Boolean = false,
    ) : WireMessage {
        /**
         * Fields with defaults may be missing from incoming data and then decode as empty lists.
         */
        @Serializable
        data class GameInfo(
            val id: String,
            val name: String,
            val tagline: String,
            val min: Int,
            val max: Int,
            val rounds: List<Int> = emptyList(),
            val howTo: List<HowToPage> = emptyList(),
        )
    }

}
