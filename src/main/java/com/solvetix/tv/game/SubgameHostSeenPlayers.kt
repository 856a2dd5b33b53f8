package com.solvetix.tv.game

import com.solvetix.tv.state.Player
import kotlinx.coroutines.flow.first

/**
 * Suspends until [playerId] appears in `record.players` and returns that
 * player list.
 */
internal suspend fun SubgameHost.seenBy(
    record: SubgameHost.RunRecord,
    playerId: String,
): List<Player> = record.players.first { it.containsPlayer(playerId) }
