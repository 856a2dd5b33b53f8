package com.solvetix.tv.game

import androidx.compose.runtime.Composable
import com.solvetix.tv.state.Player
import kotlinx.serialization.json.JsonElement

/**
 * The interface every TV-side minigame implements. Each method is called by the
 * party-game coordinator as the subgame's state evolves.
 */
interface SubgameController {
    /** Called once when the subgame starts. */
    suspend fun onStart(players: List<Player>)

    /** Called when the subgame is torn down. */
    suspend fun onEnd()

    /** Called when a phone sends a message to the subgame. */
    suspend fun onMessage(playerId: String, payload: JsonElement)

    /** Called when a player leaves. */
    suspend fun onPlayerLeft(playerId: String)

    /** Called when a player goes away mid-game. Default no-op. */
    suspend fun onPlayerAway(playerId: String) {}

    /** Called when an away player comes back. Default no-op. */
    suspend fun onPlayerRejoined(playerId: String) {}

    /** Called when [playerId]'s input overflows. Default no-op. */
    fun onInputOverflow(playerId: String) {}

    /** Does this game seat players who join late? Default: no. */
    val admitsLateJoiners: Boolean get() = false

    /** Render the subgame's TV UI. */
    @Composable
    fun TvScreen()
}
