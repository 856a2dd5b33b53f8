/*
 * Maps a lobby-state flow to player lists; each collect runs the upstream flow through a
 * PlayersCollector wrapping the downstream collector.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlayersFlow(private val unsafeTransform: Flow<GameState.LobbyState>) : Flow<List<Player>> {
    override suspend fun collect(collector: FlowCollector<List<Player>>) {
        unsafeTransform.collect(PlayersCollector(collector))
    }
}
