package com.solvetix.tv.net

import com.solvetix.tv.state.Player
import kotlinx.coroutines.delay

/**
 * Finishes this player's removal by id only after a 30-second wait.
 */
private suspend fun LobbyServer.cleanupRemovedNow(me: Player) {
    delay(30_000L)
    finishRemoval(me.id)
}
