package com.solvetix.tv.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire protocol — JSON frames exchanged over the local WebSocket.
 * Both the TV-host side and the phone-controller side use these
 * exact types so the two APKs talk to each other.
 *
 * Pattern: sealed-polymorphic `"type"` discriminator + kotlinx.serialization.
 * Frames with object shape get the `@Serializable data object` form;
 * frames with data fields get `@Serializable data class`.
 */
@Serializable
sealed interface WireMessage {

    /** TV → phone, sent immediately on connect. */
    @Serializable
    @SerialName("state")
    data class State(
        val screen: String,
        val currentRound: String?,
        val currentPromptId: String?,
        val currentPlayerId: String?,
        val players: List<PlayerLite>,
        val scoreboard: List<ScoreLite>,
        val roundsPlayed: Int,
        val totalRounds: Int,
        val isHost: Boolean,
        /**
         * The TV's 6-digit nightly access code. Set in OPENING by the
         * TV (or recovered from a trusted prior phone). Phones cache
         * this for next-night auto-rejoin AND show it to the host so
         * they can write it on a sticky note on their fridge.
         */
        val sideloadCode: String? = null,
        // New round-id seed for previews, encoded as Int. Read by the
        // phone's PreviewCard to pick the right screensaver variant.
        // Defaults to a sentinel so postcard JSON from older TV builds
        // still parses (sealed class fields with defaults are treated
        // as optional on the wire).
        val currentRoundIdSeed: Int = -1,
        // Category description for the phone's PreviewCard yellow
        // pill row. Null means "no yellow row this tick because we
        // don't know what to show" — the phone hides the row.
        // Populated by the TV's GameEngine during ROUND_PREVIEW so
        // players know the category before they memorize names.
        val currentCategory: String? = null,
        // When false the phone PreviewCard hides the category meta
        // row. Directly linked to the game profile's
        // `previewShowCategory` flag so the per-round floor can't
        // append category text to a card that intentionally hides it.
        val previewShowCategory: Boolean = true,
    ) : WireMessage

    /**
     * The SerialName string, not the class name, is what goes out as the "type" tag. Renaming it
     * breaks decoding on the other APK unless both sides change together. "player" has no default,
     * so a frame without it fails to decode.
     */
    @Serializable
    @SerialName("player_joined")
    data class PlayerJoined(val player: PlayerLite) : WireMessage

    /**
     * Only the sessionId travels here, so the receiver has to already hold that player in its own
     * list to know whom to drop.
     */
    @Serializable
    @SerialName("player_left")
    data class PlayerLeft(val sessionId: String) : WireMessage

    /** Phone → TV. Locks in the phone's current guess for THIS round. */
    @Serializable
    @SerialName("submit_guess")
    data class SubmitGuess(
        val guess: String,
        /** Host-only — multiplies this round's score. Ignored from non-hosts. */
        val revealNow: Boolean = false,
    ) : WireMessage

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
}
