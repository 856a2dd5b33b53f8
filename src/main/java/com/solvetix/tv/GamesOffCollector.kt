package com.solvetix.tv

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the set of subgames the host has turned off into the game state. */
internal class GamesOffCollector(private val activity: MainActivity) : FlowCollector<Set<String>> { override suspend fun emit(value: Set<String>) { activity.gameState.setGamesOff(value) } }
