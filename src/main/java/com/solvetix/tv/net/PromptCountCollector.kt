/*
 * Turns each lobby state into its total custom prompt count and emits that count downstream.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.GameState

import kotlinx.coroutines.flow.FlowCollector

class PromptCountCollector<T>(private val unsafeFlow: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val lobbyState = value as GameState.LobbyState
        // Prompt lists of sizes 2 and 3 give 5; an empty map gives 0.
        val count = lobbyState.customPrompts.values.sumOf { it.size }
        unsafeFlow.emit(count)
    }
}
