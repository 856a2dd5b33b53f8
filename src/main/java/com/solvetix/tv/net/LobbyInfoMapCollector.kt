/*
 * Casts each upstream value to GameState.LobbyState, builds the server's lobbyInfo message from it
 * and emits that downstream; a value of any other type makes the cast throw.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import kotlinx.coroutines.flow.FlowCollector

internal class LobbyInfoMapCollector(
    private val downstream: FlowCollector<WireMessage.LobbyInfo>,
    private val server: LobbyServer,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { val s = value as GameState.LobbyState
        downstream.emit(server.lobbyInfo(s)) }
}
