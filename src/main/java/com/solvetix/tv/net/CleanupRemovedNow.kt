package com.solvetix.tv.net

import com.solvetix.tv.state.Player
import kotlinx.coroutines.delay

/**
 * Finishes this player's removal by id only after the rejoin grace.
 */
internal suspend fun LobbyServer.cleanupRemovedNow(me: Player) {
    delay(REJOIN_GRACE_MS)
    finishRemoval(me.id)
}
