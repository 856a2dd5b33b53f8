/*
 * Casts each upstream value to GameState.LobbyState and emits its endOfNight flag downstream; any
 * other type makes the cast throw.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState
import kotlinx.coroutines.flow.FlowCollector

internal class EndOfNightMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { downstream.emit((value as GameState.LobbyState).endOfNight) }
}
