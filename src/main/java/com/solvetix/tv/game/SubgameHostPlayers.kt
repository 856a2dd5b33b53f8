/*
 * Maps a lobby-state flow to its player lists, one per emitted state.
 */
package com.solvetix.tv.game

import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<GameState.LobbyState>.playersFlow(): Flow<List<Player>> =
    map { it.players }
