/*
 * Forwards the player list of each lobby state to the wrapped collector.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player

import kotlinx.coroutines.flow.FlowCollector

class PlayersCollector<T>(private val unsafeFlow: FlowCollector<List<Player>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a LobbyState makes this cast throw ClassCastException.
        unsafeFlow.emit((value as GameState.LobbyState).players)
    }
}
