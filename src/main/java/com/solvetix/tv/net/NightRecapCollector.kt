/*
 * Ignores the emitted Boolean and rereads the current lobby state under lobbySendLock. It
 * broadcasts the night recap only if that fresh state has endOfNight set, whatever value was
 * emitted.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class NightRecapCollector(private val server: LobbyServer) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { server.lobbySendLock.withLock { val s = server.gameState.state.value as GameState.LobbyState
        if (s.endOfNight) server.broadcast(server.nightRecap(s)) } }
}
