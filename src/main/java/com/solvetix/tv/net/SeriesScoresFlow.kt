/*
 * Maps a lobby-state flow to series score maps; each collect runs the upstream flow through a
 * SeriesScoresCollector wrapping the downstream collector.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesScoresFlow(private val unsafeTransform: Flow<GameState.LobbyState>) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        unsafeTransform.collect(SeriesScoresCollector(collector))
    }
}
