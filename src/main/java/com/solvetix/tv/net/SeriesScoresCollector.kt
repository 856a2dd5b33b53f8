/*
 * Casts each upstream value to a lobby state and forwards its series scores map unchanged to the
 * wrapped collector.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState

import kotlinx.coroutines.flow.FlowCollector

class SeriesScoresCollector<T>(private val unsafeFlow: FlowCollector<Map<String, Int>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        unsafeFlow.emit((value as GameState.LobbyState).seriesScores)
    }
}
