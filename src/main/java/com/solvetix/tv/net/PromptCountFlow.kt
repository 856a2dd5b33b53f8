/*
 * Maps a lobby-state flow to custom prompt totals; each collect runs the upstream flow through a
 * PromptCountCollector.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PromptCountFlow(private val unsafeTransform: Flow<GameState.LobbyState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        unsafeTransform.collect(PromptCountCollector(collector))
    }
}
