package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class LobbyPlayersSender(private val server: LobbyServer) : FlowCollector<List<Player>> {
    // The emitted value only signals a change; the current lobby players are re-read and broadcast.
    override suspend fun emit(value: List<Player>) {
        // The lock keeps player broadcasts from overlapping; the cast throws if the current state
        // is not a lobby state.
        server.lobbySendLock.withLock {
            server.broadcast(
                WireMessage.Players(
                    (server.gameState.state.value as GameState.LobbyState).players,
                ),
            )
        }
    }
}
