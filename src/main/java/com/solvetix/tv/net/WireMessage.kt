package com.solvetix.tv.net

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Remembered
import com.solvetix.tv.game.UpdateStatus
import com.solvetix.tv.state.Player
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Each subtype's SerialName is the type tag sent on the wire, so changing one breaks peers while
 * renaming the class does not; fields absent when decoding take their defaults.
 */
@Serializable
sealed interface WireMessage {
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

    /**
     * Admin details for a companion: whether it is the admin, an optional
     * error, the remembered people, the prompt count, the version and the
     * update status.
     */
    @Serializable
    @SerialName("admin_info")
    data class AdminInfo(
        val admin: Boolean,
        val error: String? = null,
        val people: List<Remembered> = emptyList(),
        val prompts: Int = 0,
        val version: String = "",
        val update: UpdateStatus = UpdateStatus(),
    ) : WireMessage

    /**
     * Avatar data uploaded by a phone, optionally tied to a face id.
     */
    @Serializable
    @SerialName("avatar_upload")
    data class AvatarUpload(val data: String, val faceId: Int? = null) : WireMessage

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

    /** Tonight's tally. */
    @Serializable
    @SerialName("night_recap")
    data class NightRecap(
        val rows: List<Row>,
        /** Tonight's access code. */
        val sideloadCode: String,
    ) : WireMessage {
        // `rank` is optional on the wire and defaults to 0.
        @Serializable
        data class Row(
            val name: String,
            val colorIndex: Int,
            val score: Int,
            val titles: List<String>,
            val rank: Int = 0,
        )
    }

    /** Keep-alive. */
    @Serializable
    @SerialName("ping")
    data object Ping : WireMessage

    /**
     * These consts are inlined into callers at compile time, so changing either one takes effect
     * only after both APKs are rebuilt. A new field with a default keeps older frames parsable. A
     * field without a default, or a changed SerialName, is a breaking shape change that calls for
     * bumping PROTOCOL_VERSION.
     */
    companion object {
        /** Version of the wire protocol — bumped only on breaking shape changes. */
        const val PROTOCOL_VERSION = 5

        /** Host-side reaper: drop sockets with no inbound traffic
         *  for this long. Standard ping cadence is 8s and the
         *  client's read-timeout is 10s, so 12s here gives one
         *  missed ping before we sever. The TV reposts state on
         *  the same cadence — so even if a player walks out of
         *  range and reconnects mid-game, their slot is intact. */
        const val STALE_SOCKET_MS: Long = 12_000L
    }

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

    /**
     * "welcome" is this message's wire type tag; runId and page may be omitted.
     */
    @Serializable @SerialName("welcome")
    data class Welcome(val you: Player, val runId: String? = null, val page: Int? = null) : WireMessage
}
