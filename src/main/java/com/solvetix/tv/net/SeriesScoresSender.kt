package com.solvetix.tv.net

import com.solvetix.tv.state.GameState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class SeriesScoresSender(private val server: LobbyServer) : FlowCollector<Map<String, Int>> {
    // The emitted value only signals a change; the current series scores are re-read and broadcast.
    override suspend fun emit(value: Map<String, Int>) {
        // The lock keeps score broadcasts from overlapping; the cast throws if the current state
        // is not a lobby state.
        server.scoresSendLock.withLock {
            server.broadcast(
                WireMessage.SeriesScores(
                    (server.gameState.state.value as GameState.LobbyState).seriesScores,
                ),
            )
        }
    }
}
