package com.solvetix.tv.game

import kotlinx.coroutines.sync.withLock

/**
 * Makes sure one player's client has seen the game's current view of them.
 *
 * Waits for the run to start, then repeatedly settles the player's view.
 * A late joiner who is still fresh is first waited for in the player list.
 * Every settle runs under [SubgameHost.RunRecord.callbackMutex]; a settle
 * that throws counts as settled. The loop repeats only while the settle
 * reports an unsettled view and the player is newly marked dirty.
 */
internal suspend fun SubgameHost.look(
    record: SubgameHost.RunRecord,
    playerId: String,
) {
    awaitStarted(record)
    var frame = 0
    while (true) {
        // Checked on every pass, so a player who is still fresh on a later frame is waited for
        // again.
        if (record.controller.admitsLateJoiners && playerId in record.fresh) {
            seenBy(record, playerId)
        }
        // Only the first pass settles without the full game view.
        val fullGame = frame >= 1
        val settled =
            runCatching {
                record.callbackMutex.withLock { settle(record, playerId, fullGame) }
            }.getOrDefault(true)
        // Ends when settled, or when the player was already marked dirty, because only a newly
        // added mark earns another pass.
        if (settled || !record.dirty.add(playerId)) return
        frame++
    }
}
