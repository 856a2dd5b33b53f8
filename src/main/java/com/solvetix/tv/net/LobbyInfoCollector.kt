/*
 * On every emission, ignores the value and rebuilds lobby info from the current game state. It
 * broadcasts while holding lobbySendLock, which NightRecapCollector also takes, so their sends
 * don't interleave.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class LobbyInfoCollector(private val server: LobbyServer) : FlowCollector<WireMessage.LobbyInfo> {
    override suspend fun emit(value: WireMessage.LobbyInfo) { server.lobbySendLock.withLock {
        server.broadcast(server.lobbyInfo(server.gameState.state.value as GameState.LobbyState)) } }
}
