package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.delay

// Left here: a display name SubgameController does not declare, and a second sendSnapshotLocked
// (send, 50 ms, resend) with the signature of the loop-until-stable one that ImpostorController.kt keeps.
class ImpostorController : SubgameController {

    fun displayName() = "hidden impostor"

    /**
     * main attempt + exactly one retry after 50ms, as a unit.
     */
    private suspend fun sendSnapshotLocked(playerId: String, voteReset: Boolean) {
        snapshotOnceLocked(playerId, voteReset)
        // both attempts share the caller's hold on voteLock, so no state change can land between
        // them.
        delay(50)
        snapshotOnceLocked(playerId, voteReset)
    }
}
